package org.cyberix.dto.biztalk.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Biztalk's feedback on an order: its internal reference and details.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessFeedback {

    private String internalReference;
    private Details details;
}
