package eec.epi.dto.contrat;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Produit souscrit avec le contrat : type = code du produit (PROD_SERVICES, PROD_SUBVENTION_RR, ...),
 * code / description / montant selon le type, période d'activation.
 */
@Data
public class ProductSubscriptionDto {
    private String type;
    private String code;
    private String description;
    private BigDecimal amount;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date startDate;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date endDate;
}
