package org.cyberix.admin.job.invoiceLineSplit.async;

import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.dto.Constantes;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.InvoiceLineService;

@Stateless
public class AsyncInvoiceLineSplitMapJobBean {

    /**
     * Invoice key of the lines of the TAAS offers; every other line goes with the software.
     */
    private static final String TAAS_KEY = "TAAS";
    private static final String SOFTWARE_KEY = "SOFTWARE";

    @Inject
    private InvoiceLineService invoiceLineService;

    /**
     * Gives each invoice line of the work set the invoice key it is split on
     * (CF_INVOICE_LINE_SPLIT_MAP_KEY): TAAS for the lines of a subscription on a TAAS offer, SOFTWARE
     * otherwise. A line that fails is counted and reported, the others go on.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Future<String> launchAndForget(List<Long> invoiceLineIds, JobExecutionResultImpl result) {
        for (Long invoiceLineId : invoiceLineIds) {
            try {
                InvoiceLine invoiceLine = invoiceLineService.findById(invoiceLineId);
                boolean taas = invoiceLine.getSubscription() != null && invoiceLine.getSubscription().getOffer() != null
                        && Constantes.TAAS_OFFERS.contains(invoiceLine.getSubscription().getOffer().getCode());
                invoiceLine.setCfValue("CF_INVOICE_LINE_SPLIT_MAP_KEY", taas ? TAAS_KEY : SOFTWARE_KEY);
                invoiceLineService.update(invoiceLine);
                result.addNbItemsCorrectlyProcessed(1);
            } catch (Exception e) {
                Log.error(e.getMessage());
                result.addNbItemsProcessedWithError(1);
                result.addReport("invoiceLine " + invoiceLineId + ": " + e.getMessage());
            }
        }
        return new AsyncResult<>("OK");
    }
}
