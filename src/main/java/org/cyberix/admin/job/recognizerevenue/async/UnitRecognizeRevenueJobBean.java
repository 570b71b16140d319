/*
 * Recognizes revenue for a single invoice in its own new transaction. A failure is recorded on the
 * shared job result instead of being thrown.
 */
package org.cyberix.admin.job.recognizerevenue.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

@Stateless
public class UnitRecognizeRevenueJobBean {

    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void processRecognizeRevenue(Long invoiceId, JobExecutionResultImpl result, String billTo, boolean hasRecognizeRevenueEvent) throws IngenicoBusinessException {
        try {
            recognizeRevenueService.processRecognizeRevenue(invoiceId, billTo, hasRecognizeRevenueEvent);
        } catch (Exception e){
            Log.error(e.getMessage());
            result.addNbItemsProcessedWithError(1);
            result.addReport(e.getMessage());
        }
    }
}
