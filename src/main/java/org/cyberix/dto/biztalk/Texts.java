package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wrapper of one text of an item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Texts {

    private Text text;
}
