/*
 * Recognizes revenue for invoices that are in sent status and not yet recognized, working one
 * billTo at a time. The base job first calls initJobAndGetDataToProcess, which reads nbRuns and
 * supplies the billTos. It then calls processRecognizeRevenue for each billTo, so nbRuns must
 * already be set. That method loads the billTo's invoice ids, hands work sets of them to
 * AsyncRecognizeRevenueJobBean, and waits for every future before it updates the job's counters.
 */
package org.cyberix.admin.job.recognizerevenue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.recognizerevenue.async.AsyncRecognizeRevenueJobBean;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.recognizerevenue.RecognizeRevenueEventService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

@Stateless
public class RecognizeRevenueJobBean extends IteratorBasedJobBean<String> {

    private static final long serialVersionUID = -1117556720357725854L;
    /**
     * Set in initJobAndGetDataToProcess and read by processRecognizeRevenue, so the value is kept
     * on the bean between the two callbacks.
     */
    private Long nbRuns;
    private Date period;

    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    @Inject
    private RecognizeRevenueEventService recognizeRevenueEventService;

    @Inject
    private AsyncRecognizeRevenueJobBean asyncRecognizeRevenueJobBean;

    /**
     * Runs without a transaction. Each invoice gets its own REQUIRES_NEW transaction in
     * UnitRecognizeRevenueJobBean, so one invoice's rollback leaves the others untouched.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::processRecognizeRevenue, null, null, null);
    }

    private Optional<Iterator<String>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        // -1 means one run per available processor; on an eight-core host nbRuns becomes 8.
        if (nbRuns == -1){
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        // The billTo list is wrapped in SynchronizedIterator before it is given to the base job as
        // the items to process.
        return Optional.of(new SynchronizedIterator<>(recognizeRevenueService.findBillTosByInvoiceStatusSentAndNotRecognized()));
    }

    private void processRecognizeRevenue(String billTo, JobExecutionResultImpl jobExecutionResult) {
        try {
            // A blank billTo throws, and the catch below counts it as one error with a report
            // line.
            if(StringUtils.isBlank(billTo)){
                throw new IngenicoBusinessException("billTo can't be empty");
            }
            log.info("billto : {}", billTo);
            List<Long> invoiceIds = recognizeRevenueService.findInvoicesByBillToWithStatusSentAndNotRecognized(billTo);
            log.debug("invoiceIds {}", invoiceIds);
            if(invoiceIds != null && !invoiceIds.isEmpty()){
                // The last newOrder event is looked up only once per billTo, and only whether it
                // exists is passed on to the invoice processing.
                RecognizeRevenueEvent recognizeRevenueEvent = recognizeRevenueEventService.getLastEventByBillTo("newOrder",
                        billTo);

                List<Future<String>> futures = new ArrayList<>();
                // Each work set from getNextWorkSet becomes one asynchronous call, so the number
                // of calls follows how SubListCreator divides the ids by nbRuns.
                SubListCreator<Long> invoiceListCreator = new SubListCreator<>(invoiceIds, nbRuns.intValue());
                while (invoiceListCreator.isHasNext()) {
                    futures.add(asyncRecognizeRevenueJobBean.processRecognizeRevenue(invoiceListCreator.getNextWorkSet(),
                            jobExecutionResult, billTo, recognizeRevenueEvent != null));
                }
                // Blocks until every future for this billTo has finished, so the counters computed
                // below include all of its invoices.
                JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            }
        } catch (Exception e){
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            // A failure at billTo level adds exactly one error, however many invoices the billTo
            // has.
            jobExecutionResult.addNbItemsProcessedWithError(1);
            jobExecutionResult.addReport(e.getMessage());
        }

        // Recomputed after each billTo from the running totals for items to process, warnings and
        // errors.
        jobExecutionResult.setNbItemsCorrectlyProcessed(jobExecutionResult.getNbItemsToProcess() - 1 - jobExecutionResult.getNbItemsProcessedWithWarning() - jobExecutionResult.getNbItemsProcessedWithError());
    }
}
