package eec.epi.dto;

import java.util.Date;

import lombok.Data;

/**
 * Période des facturations mensuelles à enchaîner : un run par mois à partir de startDate jusqu'à endDate.
 */
@Data
public class MultiBillingRunDto {
    Date startDate;
    Date endDate;
}
