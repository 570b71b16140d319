package org.cyberix.admin.job.recognizerevenue;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

/**
 * Job bean for recognizing revenue on invoices.
 *
 * <p> Groups invoices by BillTo so that the invoices of the same BillTo
 *     are processed sequentially, while different BillTos can be processed in parallel.
 */
@Stateless
public class RecognizeRevenueJobBean extends IteratorBasedJobBean<String> {

    private static final long serialVersionUID = -1117556720357725854L;
    private static final Logger log = Logger.getLogger(RecognizeRevenueJobBean.class.getName());

    private Long nbRuns;

    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    /**
     * Execute the job outside of any transaction
     *
     * @param jobExecutionResult the job execution result
     * @param jobInstance        the job instance
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {

        // Each item handed to processRecognizeRevenueBillTo is one BillTo code. No other callbacks
        // are supplied.
        super.execute(jobExecutionResult, jobInstance,
                this::initJobAndGetDataToProcess,
                this::processRecognizeRevenueBillTo,
                null, null, null);
    }

    /**
     * Init the Job and recover the data to process.
     *
     * @param jobExecutionResult jobExecutionResult
     */
    private Optional<Iterator<String>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        // Defaults to 1. A value of -1 means the number of available processors.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        if (nbRuns == -1L) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        // Wraps the BillTo codes in a SynchronizedIterator, so each code is one unit of work and
        // no single invoice is distributed on its own.
        return Optional.of(new SynchronizedIterator(recognizeRevenueService.findBillTosWithInvoiceStatusSentAndNotRecognized()));
    }

    /**
     * Process all the invoices of a single BillTo, sequentially.
     *
     * <p> If one invoice fails, the others continue to be processed.
     *
     * @param billToCode       the BillTo code to process
     * @param jobExecutionResult jobExecutionResult
     */
    private void processRecognizeRevenueBillTo(String billToCode, JobExecutionResultImpl jobExecutionResult) {
        // Null codes are skipped silently, with no report entry.
        if (billToCode == null) {
            return;
        }
        List<Long> invoiceIds = recognizeRevenueService.findInvoicesByBillToWithStatusSentAndNotRecognized(billToCode);
        long billToStart = System.currentTimeMillis();
        // Invoices of one BillTo run one after another, in the order the service returns them.
        for (Long invoiceId : invoiceIds) {
            long invoiceStart = System.currentTimeMillis();
            try {
                recognizeRevenueService.processRecognizeRevenue(invoiceId);
                long elapsed = System.currentTimeMillis() - invoiceStart;
                log.info(String.format("[RecognizeRevenue] billTo=%s invoiceId=%d OK (%d ms)", billToCode, invoiceId, elapsed));
                jobExecutionResult.addReport(" invoiceId " + invoiceId + " processed in " + elapsed + " ms. ");
            } catch (Exception e) {
                // Elapsed time is in milliseconds; for example, a start of 1000 and an end of 1250
                // gives 250 ms.
                long elapsed = System.currentTimeMillis() - invoiceStart;
                log.severe(String.format("[RecognizeRevenue] billTo=%s invoiceId=%d ERROR (%d ms): %s", billToCode, invoiceId, elapsed, e.getMessage()));
                Log.error(e.getStackTrace());
                jobExecutionResult.addNbItemsProcessedWithError(1L);
                jobExecutionResult.addReport(" invoiceId " + invoiceId + " in error after " + elapsed + " ms. ");

            }
        }
        long billToElapsed = System.currentTimeMillis() - billToStart;
        log.info(String.format("[RecognizeRevenue] billTo=%s — %d invoice(s) in %d ms", billToCode, invoiceIds.size(), billToElapsed));
    }

    /**
     * No new transaction is opened per BillTo, and execute itself runs under NEVER.
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        return false;
    }
}
