/*
 * Drives SLM_FILE processing through IteratorBasedJobBean. First, initJobAndGetDataToProcess reads
 * the job settings and returns the records; then createOrUpdateTerminalsForCustomer handles each
 * record in its own transaction. For each record, the file is parsed and checked, and its
 * terminals are split into work sets that AsyncTerminalJobBean runs in parallel, each worker with
 * private counters that are merged once all finish. The nbRuns and isSelfDeclaration fields are
 * set during init and read for every record, so init must run first.
 */
package org.cyberix.admin.job.terminalReport;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;

import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.terminalReport.async.AsyncTerminalJobBean;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.terminal.TerminalService;

/**
 * Job that reads the SLM_FILE records (self declarations or SLM reports, after the job's
 * TerminalReportJobV2_isSelfDeclaration field) and creates or updates each file's terminals. A sale
 * that fails its checks or a terminal that fails is counted KO for its subscription; the record is
 * DONE when nothing failed, REJECTED otherwise.
 */
@Stateless
public class TerminalReportJobBeanV2 extends IteratorBasedJobBean<CustomTableRecordDto> {

    private static final long serialVersionUID = 1L;

    @Inject
    private AsyncTerminalJobBean asyncTerminalJobBean;

    @Inject
    private TerminalService terminalService;

    /**
     * Number of parallel work sets per file, read from the job settings at init, with a default of
     * 1.
     */
    private Long nbRuns;

    /**
     * Selects self-declaration or SLM report handling, both for the record query and for the
     * coherence checks.
     */
    private boolean isSelfDeclaration;

    /**
     * The job itself runs outside any transaction; each record gets its own transaction through
     * isProcessItemInNewTx.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {

        // Passes the init step and the per-record handler; the remaining hooks are passed as null.
        super.execute(jobExecutionResult, jobInstance,
                this::initJobAndGetDataToProcess,
                this::createOrUpdateTerminalsForCustomer, null, null, null);
    }

    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        // -1 means one work set per available processor.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        if (nbRuns == -1) {
            // For example, 8 available processors give 8 work sets per file.
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        // Boolean.TRUE.equals turns a missing or non-Boolean value into false, which selects SLM
        // report mode.
        isSelfDeclaration = Boolean.TRUE.equals(this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "TerminalReportJobV2_isSelfDeclaration", false));
        return terminalService.initJobAndGetDataToProcess(isSelfDeclaration);
    }

    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {
        // Success flags are shared with checkDataCoherence and updateSlmFileStatus, and the catch
        // adds false so a failed record carries a false flag.
        List<Boolean> completed = new ArrayList<>();
        StringBuilder errorHistory = new StringBuilder();
        Map<String, Integer> subscriptionKoMap = new HashMap<>();
        Map<String, Integer> subscriptionOkMap = new HashMap<>();

        // A missing value becomes the text "null", which then appears in the file path lookup and
        // in the reports.
        String billingAccountCode = Objects.toString(customEntityInstance.getValues().get("billing_account_code"), "null");
        String filename = Objects.toString(customEntityInstance.getValues().get("filename"), "null");

        try {
            ReportRequestDTO reportRequestDTO = terminalService.generateJson(terminalService.getPathForSLMFile(filename, billingAccountCode));
            // The coherence check writes into the record-level error history and KO map before any
            // worker starts, so both may already hold entries.
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherence(reportRequestDTO, isSelfDeclaration, completed, jobExecutionResult, errorHistory, subscriptionKoMap);
            List<Future<String>> futures = new ArrayList<>();
            List<StringBuilder> workerErrorHistories = new ArrayList<>();
            List<Map<String, Integer>> workerKoMaps = new ArrayList<>();
            List<Map<String, Integer>> workerOkMaps = new ArrayList<>();
            // Cuts the checked terminals into work sets according to nbRuns; each work set is
            // launched as one asynchronous call.
            SubListCreator<TerminalDTO> subListCreator = new SubListCreator<>(terminalDTOList, nbRuns.intValue());
            while (subListCreator.isHasNext()) {
                // Each worker gets its own StringBuilder and HashMaps, and neither type is
                // thread-safe, so parallel workers never write into the same object.
                StringBuilder workerErrorHistory = new StringBuilder();
                Map<String, Integer> workerKoMap = new HashMap<>();
                Map<String, Integer> workerOkMap = new HashMap<>();
                workerErrorHistories.add(workerErrorHistory);
                workerKoMaps.add(workerKoMap);
                workerOkMaps.add(workerOkMap);
                futures.add(asyncTerminalJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, workerErrorHistory, workerKoMap, workerOkMap,
                        reportRequestDTO.getMonth(), reportRequestDTO.getGidate()));
            }
            // Waits for all workers before merging, because merging earlier would read maps and
            // builders that are still being written.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            for (int i = 0; i < workerErrorHistories.size(); i++) {
                errorHistory.append(workerErrorHistories.get(i));
                // Counts per subscription are summed: if worker one has S1=2 and worker two has
                // S1=1, the result is S1=3.
                workerKoMaps.get(i).forEach((key, value) -> subscriptionKoMap.merge(key, value, Integer::sum));
                workerOkMaps.get(i).forEach((key, value) -> subscriptionOkMap.merge(key, value, Integer::sum));
            }
            // The report line lists the KO and OK counts per subscription for this file.
            jobExecutionResult.addReport(String.format("Processing file [%s] subscriptions: [%s]", filename,
                    TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap)));
            // The record status is decided from the flags, the joined error text and both count
            // maps.
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);
        } catch (Exception e) {
            // If the failure happens before the merge, worker counts are not added, so the report
            // shows only what had been collected up to that point.
            completed.add(false);
            log.error("Unexpected error", e);
            jobExecutionResult.addReport(String.format("Error Processing file [%s] subscriptions: [%s]", filename,
                    TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap)));
            // The exception message ends the error text on its own line, and the status is still
            // written with it.
            errorHistory.append("\n").append(e.getMessage());
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);
            // Thrown after the status is written so this record is counted as failed.
            throw new IngenicoBusinessException(e.getMessage());
        }
    }

    /**
     * One transaction per record, so a failing file does not roll back the others.
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        return true;
    }
}
