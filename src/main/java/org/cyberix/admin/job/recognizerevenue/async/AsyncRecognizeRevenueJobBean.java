/*
 * Runs one batch of invoice ids asynchronously for a single billTo. Each id is passed in turn to
 * UnitRecognizeRevenueJobBean, and the result is returned as a Future that the caller waits on.
 */
package org.cyberix.admin.job.recognizerevenue.async;

import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;

@Stateless
public class AsyncRecognizeRevenueJobBean {

    @Inject
    private UnitRecognizeRevenueJobBean unitRecognizeRevenueJobBean;

    @Asynchronous
    @JpaAmpNewTx
    public Future<String> processRecognizeRevenue(List<Long> invoiceIds, JobExecutionResultImpl result, String billTo, boolean hasRecognizeRevenueEvent) {
        // Per-invoice failures are caught in the unit bean, so this loop goes on to the next id.
        // Only an exception that gets past it ends the batch early with KO and one counted error.
        try {
            for (Long invoiceId : invoiceIds){
                unitRecognizeRevenueJobBean.processRecognizeRevenue(invoiceId, result, billTo, hasRecognizeRevenueEvent);
            }
            return new AsyncResult<>("OK");
        } catch (Exception e){
            Log.error(e.getMessage());
            result.addNbItemsProcessedWithError(1);
            result.addReport(e.getMessage());
            return new AsyncResult<>("KO");
        }
    }
}
