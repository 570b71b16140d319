package org.cyberix.dto.biztalk.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Biztalk's answer to an order: global status ("S" is success) and feedbacks.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BiztalkResponseDTO {

    private String globalStatus;
    private BusinessFeedbacks businessFeedbacks;
}
