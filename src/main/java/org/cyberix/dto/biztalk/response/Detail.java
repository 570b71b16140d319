package org.cyberix.dto.biztalk.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message of a feedback.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Detail {

    private String message;
}
