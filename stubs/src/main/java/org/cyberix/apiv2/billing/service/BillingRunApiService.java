/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.apiv2.billing.service;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.service.billing.impl.BillingRunService;

/** Moves a billing run on: invoicing of its entities, then (automatic validation) validation of its invoices. */
@Stateless
public class BillingRunApiService {

    @Inject
    private BillingRunService billingRunService;

    public void advancedStatus(long billingRunId, boolean autoValidation) {
        BillingRun billingRun = billingRunService.findById(billingRunId);
        billingRunService.createAggregatesAndInvoiceWithIl(billingRun, 1, 0, null, null, true);
        if (autoValidation) {
            billingRunService.applyAutomaticValidationActions(billingRun, InvoiceStatusEnum.VALIDATED);
            billingRun.setStatus(BillingRunStatusEnum.VALIDATED);
        }
    }
}
