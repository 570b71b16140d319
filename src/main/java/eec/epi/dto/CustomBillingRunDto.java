/*
 * Carries the end date and rate-until date of a billing run.
 */
package eec.epi.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CustomBillingRunDto {
    Date endDate;
    Date rateUntilDate;

}
