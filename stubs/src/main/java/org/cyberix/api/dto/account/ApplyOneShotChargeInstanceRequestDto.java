/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** Request to apply a one-shot charge on a subscription. */
@Getter
@Setter
public class ApplyOneShotChargeInstanceRequestDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String oneShotCharge;
    /** Code of the subscription. */
    private String subscription;
    private Date operationDate;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private BigDecimal amountWithoutTax;
    private BigDecimal amountWithTax;
    private Boolean createWallet;
}
