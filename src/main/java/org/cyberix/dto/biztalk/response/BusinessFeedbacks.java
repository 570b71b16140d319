/*
 * Groups the feedback entries of a Biztalk answer into one list, with Lombok-generated accessors
 * and constructors.
 */
package org.cyberix.dto.biztalk.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The feedbacks of an answer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessFeedbacks {

    private List<BusinessFeedback> businessFeedback;
}
