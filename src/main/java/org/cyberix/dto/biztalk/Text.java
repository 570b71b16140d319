package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A free text of an item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Text {

    private String content;
}
