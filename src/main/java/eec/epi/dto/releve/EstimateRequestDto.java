package eec.epi.dto.releve;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * No format is declared, so the date follows Jackson's default Date handling.
 */
@Getter
@Setter
public class EstimateRequestDto {


    /**
     * code de cycle de facturation
     */

    private String billingCycleCode;

    /**
     * date de releve d'estimation
     */

    private Date date;
    
    
  

}
