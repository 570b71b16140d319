package org.cyberix.admin.job.selfcreation;

import java.util.ArrayList;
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
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.selfcreation.async.AsyncSelfCreationJobBean;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.terminal.TerminalService;

/**
 * This class is a self creation terminal job bean liking {@link IteratorBasedJobBean}
 */
@Stateless
public class SelfCreationJobBean extends IteratorBasedJobBean<CustomTableRecordDto> {

    private static final long serialVersionUID = -1117556720357725851L;
    private static final String REJECTED =  "REJECTED";
    private static final String FILENAME = "filename";
    private static final String BILLING_ACCOUNT_CODE = "billing_account_code";
    private static final String DONE = "DONE";

    @Inject
    private AsyncSelfCreationJobBean asyncSelfCreationJobBean;

    @Inject
    private TerminalService terminalService;

    private Long nbRuns;

    /**
     * It's override to execute job execute
     * @param jobExecutionResult - Job execution results
     * @param jobInstance        - Job instance
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Only the init step and the per-record step are supplied; the two trailing hooks are
        // passed as null.
        super.execute(jobExecutionResult, jobInstance,
                this::initJobAndGetDataToProcess,
                this::createOrUpdateTerminalsForCustomer,
                null,
                null);
    }

    /**
     * This function is use to get the data to process
     * @param jobExecutionResult - Job execution results
     * @return Data to process as Iterator generic
     */
    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult){
        //The nbRuns is used to determinate the number of thread
        nbRuns = ((Number) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L)).longValue();
        //If the nb of thread is -1 we use the number of available processors
        if (nbRuns == -1) {
            // A value of -1 means one work set per processor: on an 8-processor host nbRuns
            // becomes 8.
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        // This job passes true here and to checkDataCoherence, while the terminal report job
        // passes false to both.
        return terminalService.initJobAndGetDataToProcess(true);
    }

    /**
     * This method is used to create terminals for a customer
     * @param customEntityInstance Customer entity instance (business model customer)
     * @param jobExecutionResult - Job execution results
     */
    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {
        try {
            //Transform slm file to ReportRequestDTO object
            ReportRequestDTO reportRequestDTO = terminalService.generateJson(terminalService.getPathForSLMFile
                    ( customEntityInstance.getValues().get(FILENAME).toString(), customEntityInstance.getValues().get(BILLING_ACCOUNT_CODE).toString() ));

            //Get terminals for check
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherence(reportRequestDTO, true);

            //Launch async task for create terminals
            List<Future<String>> futures = new ArrayList<>();
            // nbRuns must already be set by initJobAndGetDataToProcess, or intValue() throws and
            // the record is rejected.
            SubListCreator subListCreator = new SubListCreator(terminalDTOList, nbRuns.intValue());
            // If reportRequestDTO is null no work set is launched, and the record is still marked
            // DONE.
            while ((null != reportRequestDTO && subListCreator.isHasNext())) {
                futures.add(asyncSelfCreationJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, reportRequestDTO.getMonth()));
            }
            //Waiting for all jobs ends
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, getClass().getName());
            //Update customer status
            terminalService.updateCustomTable(customEntityInstance, DONE, null);
        } catch (Exception e) {
            // Any failure for this record counts one error and marks it REJECTED with the message.
            // This includes a missing filename or billing_account_code value, which fails on
            // toString().
            Log.error(e.getMessage());
            jobExecutionResult.addNbItemsProcessedWithError(1L);
            jobExecutionResult.addReport(e.getMessage());
            terminalService.updateCustomTable(customEntityInstance, REJECTED, e.getMessage());
        }
    }

    @Override
    protected boolean isProcessItemInNewTx() {
        // Each record runs in its own transaction, so one record's DONE or REJECTED update is not
        // rolled back with another's.
        return true;
    }

}
