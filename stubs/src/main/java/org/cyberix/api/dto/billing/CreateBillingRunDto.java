/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;
import org.cyberix.model.billing.BillingProcessTypesEnum;
import org.cyberix.model.billing.BillingRunAutomaticActionEnum;
import org.cyberix.model.billing.DateAggregationOption;
import org.cyberix.model.billing.ReferenceDateEnum;

/** Request to create a billing run on a billing cycle. */
@Getter
@Setter
public class CreateBillingRunDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String billingCycleCode;
    private BillingProcessTypesEnum billingRunTypeEnum;
    private Date endDate;
    private Date lastTransactionDate;
    private Date invoiceDate;
    private ReferenceDateEnum referenceDate;
    private Boolean computeDatesAtValidation;
    private Boolean generateAO;
    private BillingRunAutomaticActionEnum rejectAutoAction;
    private BillingRunAutomaticActionEnum suspectAutoAction;
    private Boolean preReportAutoOnCreate;
    private Boolean preReportAutoOnInvoiceLinesJob;
    private Boolean disableAggregation;
    private DateAggregationOption dateAggregation;
    private Boolean useAccountingArticleLabel;
    private Boolean aggregateUnitAmounts;
}
