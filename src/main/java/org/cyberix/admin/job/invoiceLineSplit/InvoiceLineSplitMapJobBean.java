/*
 * Finds invoice lines that have no invoice and no value under the split-map key, splits their ids
 * into work sets, and hands each set to an asynchronous bean. It then waits for every set to
 * finish before the job ends. The nbRuns parameter drives the split, and any failure while
 * dispatching or waiting is recorded as a single error.
 */
package org.cyberix.admin.job.invoiceLineSplit;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.Query;

import org.jfree.util.Log;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.invoiceLineSplit.async.AsyncInvoiceLineSplitMapJobBean;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.invoice.InvoiceServiceIngenico;

@Stateless
public class InvoiceLineSplitMapJobBean extends IteratorBasedJobBean<List<Long>> {

    private static final long serialVersionUID = -1117556720357725851L;
    /**
     * The key is bound when the query runs, and lines with a value under that key are left out.
     */
    private static final String SQL_INVOICE_LINE_WITHOUT_INVOICE_ID_NOT_ALREADY_MODIFIED = "SELECT id FROM billing_invoice_line WHERE invoice_id IS NULL AND cf_values -> :key IS NULL";
    private Long nbRuns;

    /**
     * Invoice service
     */
    @Inject
    private InvoiceServiceIngenico invoiceServiceIngenico;

    @Inject
    private InvoiceLineService invoiceLineService;

    @Inject
    private AsyncInvoiceLineSplitMapJobBean asyncInvoiceLineSplitMapJobBean;

    /**
     * Execute the job outside of any transaction
     *
     * @param jobExecutionResult The job execution result
     * @param jobInstance        The job instance
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Defaults to 1 when the job instance gives no nbRuns value.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);

        // -1 asks for one run per available processor, for example 8 on an eight-core host.
        if (nbRuns == -1L) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }

        // This runs before the try block, so a failing query is not caught or reported by the
        // catch below.
        List<Long> invoiceLineId = retrieveUnTreatedInvoiceLinesId();

        try {
            SubListCreator<Long> subListCreator = new SubListCreator(invoiceLineId, nbRuns.intValue());
            List<Future<String>> futures = new ArrayList<Future<String>>();

            // Each work set is launched without waiting, and its Future is kept so completion can
            // be awaited once all sets have started.
            while (null != invoiceLineId && subListCreator.isHasNext()) {
                futures.add(asyncInvoiceLineSplitMapJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult));
            }

            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
        } catch (Exception e) {
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            // Counts one error for the whole run, however many invoice lines were involved.
            jobExecutionResult.addNbItemsProcessedWithError(1L);
            jobExecutionResult.addReport(e.getMessage());
        }
    }

    private List<Long> retrieveUnTreatedInvoiceLinesId() {
        Query query = this.invoiceLineService.getEntityManager().createNativeQuery(SQL_INVOICE_LINE_WITHOUT_INVOICE_ID_NOT_ALREADY_MODIFIED);
        query.setParameter("key", "CF_INVOICE_LINE_SPLIT_MAP_KEY");
        List<BigInteger> requestResult = query.getResultList();
        // The native query returns ids as BigInteger, so they are converted here to Long for the
        // work sets.
        return requestResult.stream().map(BigInteger::longValue).collect(Collectors.toList());
    }
}
