/*
 * Groups the messages of one feedback into a list, with Lombok-generated accessors.
 */
package org.cyberix.dto.biztalk.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The details of a feedback.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Details {

    private List<Detail> detail;
}
