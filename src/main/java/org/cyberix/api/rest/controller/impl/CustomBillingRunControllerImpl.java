/*
 * Runs the consumption-calculation and rating job chains for a billing cycle, and can then create
 * a billing run from their output. Each entry point looks up the billing cycle and the job
 * instances by code. It writes the cycle id and end date into their custom fields, links them with
 * following-job references, saves them and launches the first job with the same values as launch
 * parameters. runConsoToBillingCycle runs both chains one after the other, polling until each
 * chain reaches its final job, then creates and advances a billing run and waits for the invoicing
 * jobs. The two runMultiple methods repeat that whole sequence once per calendar month, blocking
 * the request thread throughout.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.Utils;
import eec.epi.dto.CustomBillingRunDto;
import eec.epi.dto.MultiBillingRunDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.billing.InvoicingApi;
import org.cyberix.api.dto.billing.CreateBillingRunDto;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.CustomBillingRunController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.apiv2.billing.service.BillingRunApiService;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingProcessTypesEnum;
import org.cyberix.model.billing.BillingRunAutomaticActionEnum;
import org.cyberix.model.billing.DateAggregationOption;
import org.cyberix.model.billing.ReferenceDateEnum;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.CustomJobExecutionResultService;
import org.cyberix.service.billing.impl.BillingCycleService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;

/**
 * @see CustomBillingRunController
 */

@RequestScoped
@Interceptors(WsRestApiInterceptor.class)
public class CustomBillingRunControllerImpl extends BaseRs implements CustomBillingRunController {

	/**
	 * Key for the cycle code in every response map built here.
	 */
	private static final String BILLING_CYCLE_CODE = "billingCycleCode";
	/**
	 * Used both as a custom field name on job instances and as a launch parameter key, as is
	 * END_DATE.
	 */
	private static final String BILLING_CYCLE_ID = "billingCycleId";
	/**
	 * Job instance codes passed to findByCode; the chains below are built from these lookups.
	 */
	private static final String CALCUL_CONSO_JOB_CODE = "CalculConsoJobInstance";
	private static final String CALCUL_CONSO_HTA_JOB_CODE = "CalculConsoHTAJobInstance";
	private static final String CONSO_TO_EDR_JOB_CODE = "ConsoToEdrJob";
	private static final String END_DATE = "endDate";
	private static final String MAJORATION_MINORATION_JOB_CODE = "MajorationMinorationJob";
	private static final String U_JOB_CODE = "U_Job";
	private static final String RR_JOB_CODE = "RR_Job";
	private static final String RT_JOB_CODE = "RT_Job";
	private static final String RT_JOB_STANDARD_CODE = "RT_JOB_STANDARD";

	/**
	 * Polling period when waiting for a pipeline job to finish.
	 */
	private static final long WAIT_POLL_MS = 1000L;

	/**
	 * Number of consecutive polls with no job running, on a stage that did not reach the pipeline final
	 * job, before we declare the chain broken. Guards against hanging forever and against creating a
	 * billing run from incomplete invoice lines.
	 */
	private static final int MAX_IDLE_POLLS_WITHOUT_TERMINAL = 30;

	@Inject
	private JobInstanceService jobInstanceService;

	@Inject
	private JobExecutionService jobExecutionService;

	/**
	 * Supplies the running, last-running, completed-since and failed-since execution lookups used
	 * by the status check and both polling loops.
	 */
	@Inject
	protected CustomJobExecutionResultService customJobExecutionResultService;

	@Inject
	private BillingCycleService billingCycleService;

	/**
	 * Creates the billing run at the end of runConsoToBillingCycle.
	 */
	@Inject
	InvoicingApi invoicingApi;
	
	/**
	 * Moves the newly created billing run on to its next status.
	 */
	@Inject
	private  BillingRunApiService billingRunApiService;
	
	/**
	 * Starts the two consumption jobs as one chain and returns as soon as the first is launched,
	 * without waiting for either to finish.
	 */
	@Override
	public Response calculateConsos(String billingCycleCode, CustomBillingRunDto dto) {

		BillingCycle billingCycle = getBillingCycle(billingCycleCode);

		JobInstance calculConsoJob = jobInstanceService.findByCode(CALCUL_CONSO_JOB_CODE);
		JobInstance calculConsoHTAJob = jobInstanceService.findByCode(CALCUL_CONSO_HTA_JOB_CODE);

		checkJobStatus(List.of(calculConsoJob, calculConsoHTAJob));

		// Only the second job gets custom fields here; the first receives the cycle id and end
		// date through the launch parameters in execute.
		setCustomFields(calculConsoHTAJob, dto.getEndDate(), billingCycle.getId());
		// The link must be saved before launch so that the HTA job runs after the first job.
		calculConsoJob.setFollowingJob(calculConsoHTAJob);

		jobInstanceService.update(calculConsoJob);
		jobInstanceService.update(calculConsoHTAJob);

		// The value returned by executeJob for the first job only.
		Long jobExecutionResult = execute(calculConsoJob, billingCycle.getId(), dto.getEndDate());

		Map<String, Object> results = new HashMap<>();
		results.put(BILLING_CYCLE_CODE, billingCycleCode);
		results.put("calculateConsosResultIds", jobExecutionResult);

		return Response.ok(results).build();
	}

	/**
	 * Wraps a null lookup in Optional, so an unknown code ends the request with a
	 * BusinessException before any job is touched.
	 */
	private BillingCycle getBillingCycle(String code) {
		return Optional.ofNullable(billingCycleService.findByCode(code))
				.orElseThrow(() -> new BusinessException("Le cycle de facturation " + code + " n'existe pas"));
	}

	/**
	 * Throws on the first job found with a running execution, naming that job; with several
	 * running, only one is named. An empty list always passes.
	 */
	private void checkJobStatus(List<JobInstance> jobInstances) {
		jobInstances.stream()
				.map(customJobExecutionResultService::findLastRunningExecutionByInstance)
				.filter(Objects::nonNull)
				.findAny()
				.ifPresent(jobExecutionResult -> {
					throw new BusinessException("Opération impossible pendant l'exécution du job " + jobExecutionResult.getJobInstance().getCode() + ".");
				});
	}

	/**
	 * Creates the custom field holder when absent, then overwrites both values, so the values from
	 * the latest request stay stored on the job instance after it runs.
	 */
	private void setCustomFields(JobInstance jobInstance, Date endDate, Long billingCycleId) {
		if (jobInstance.getCfValues() == null) {
			jobInstance.setCfValues(new CustomFieldValues());
		}
		jobInstance.getCfValues().setValue(BILLING_CYCLE_ID, billingCycleId);
		jobInstance.getCfValues().setValue(END_DATE, endDate);
	}

	/**
	 * Builds the launch parameter map with the same two keys as the custom fields and launches
	 * with the API launcher; a null end date is put in the map unchanged.
	 */
	private Long execute(JobInstance jobInstance, Long billingCycleId, Date endDate) {

		Map<String, Object> jobParams = new HashMap<>();
		jobParams.put(BILLING_CYCLE_ID, billingCycleId);
		jobParams.put(END_DATE, endDate);

		return jobExecutionService.executeJob(jobInstance, jobParams, JobLauncherEnum.API);
	}

	/**
	 * Refuses to start while either consumption job or any of the six chain jobs is running, then
	 * chains and launches the six jobs without waiting.
	 */
	@Override
	public Response consoToInvoice(String billingCycleCode, CustomBillingRunDto dto) {

		BillingCycle billingCycle = getBillingCycle(billingCycleCode);

		JobInstance consoToEdrJob = jobInstanceService.findByCode(CONSO_TO_EDR_JOB_CODE);
		JobInstance uJob = jobInstanceService.findByCode(U_JOB_CODE);
		JobInstance majorationMinorationJob = jobInstanceService.findByCode(MAJORATION_MINORATION_JOB_CODE);
		JobInstance rrJob = jobInstanceService.findByCode(RR_JOB_CODE);
		JobInstance rtJob = jobInstanceService.findByCode(RT_JOB_CODE);
		JobInstance rtJobStandard = jobInstanceService.findByCode(RT_JOB_STANDARD_CODE);

		List<JobInstance> consumptionJobs = List.of(jobInstanceService.findByCode(CALCUL_CONSO_JOB_CODE), jobInstanceService.findByCode(CALCUL_CONSO_HTA_JOB_CODE));
		checkJobStatus(consumptionJobs);

		List<JobInstance> jobInstances = List.of(consoToEdrJob, uJob, majorationMinorationJob, rrJob, rtJob, rtJobStandard);
		checkJobStatus(jobInstances);

		jobInstances.forEach(jobInstance -> {
			setCustomFields(jobInstance, dto.getEndDate(), billingCycle.getId());
			// Only the RR job gets rateUntilDate, set one day after the requested rateUntilDate,
			// and rateBC, a one-element list referencing the billing cycle.
			if(RR_JOB_CODE.equals(jobInstance.getCode())) {
				jobInstance.getCfValues().setValue("rateUntilDate", DateUtils.addDaysToDate(dto.getRateUntilDate(), 1));
				jobInstance.getCfValues().setValue("rateBC", List.of(new EntityReferenceWrapper(billingCycle)));
			}
		});

		// Chain order: ConsoToEdr, U, MajorationMinoration, RR, RT, then RT standard.
		consoToEdrJob.setFollowingJob(uJob);
		uJob.setFollowingJob(majorationMinorationJob);
		majorationMinorationJob.setFollowingJob(rrJob);
		rrJob.setFollowingJob(rtJob);
		rtJob.setFollowingJob(rtJobStandard);

		// All six are saved so that links and custom fields are stored before the first job
		// launches.
		jobInstanceService.update(consoToEdrJob);
		jobInstanceService.update(uJob);
		jobInstanceService.update(majorationMinorationJob);
		jobInstanceService.update(rrJob);
		jobInstanceService.update(rtJob);
		jobInstanceService.update(rtJobStandard);

		Long jobExecutionResultId = execute(consoToEdrJob, billingCycle.getId(), dto.getEndDate());

		Map<String, Object> results = new HashMap<>();
		results.put(BILLING_CYCLE_CODE, billingCycleCode);
		results.put("consoToInvoiceResultIds", jobExecutionResultId);

		return Response.ok(results).build();
	}

	/**
	 * Runs the consumption chain, waits for it, runs the rating chain, waits for it, then creates
	 * a billing run and waits for its jobs. It does not call checkJobStatus, so it starts even if
	 * these jobs are already running.
	 */
	@Override
	public Response runConsoToBillingCycle(String billingCycleCode, CustomBillingRunDto dto) {
		BillingCycle billingCycle = getBillingCycle(billingCycleCode);

		JobInstance calculConsoJob = jobInstanceService.findByCode(CALCUL_CONSO_JOB_CODE);
		JobInstance calculConsoHTAJob = jobInstanceService.findByCode(CALCUL_CONSO_HTA_JOB_CODE);
		JobInstance consoToEdrJob = jobInstanceService.findByCode(CONSO_TO_EDR_JOB_CODE);
		JobInstance uJob = jobInstanceService.findByCode(U_JOB_CODE);
		JobInstance majorationMinorationJob = jobInstanceService.findByCode(MAJORATION_MINORATION_JOB_CODE);
		JobInstance rrJob = jobInstanceService.findByCode(RR_JOB_CODE);
		JobInstance rtJob = jobInstanceService.findByCode(RT_JOB_CODE);
		JobInstance rtJobStandard = jobInstanceService.findByCode(RT_JOB_STANDARD_CODE);

		// Billing-run jobs to wait for once the billing run has been created.
		JobInstance ilJob = jobInstanceService.findByCode("Invoice_Lines_Job_V2");
		JobInstance ilUJob = jobInstanceService.findByCode("Invoice_Line_Update_Job");
		JobInstance iJob = jobInstanceService.findByCode("Invoicing_Job_V2");
		List<JobInstance> jobInstances = List.of(calculConsoJob, calculConsoHTAJob, consoToEdrJob, uJob, majorationMinorationJob, rrJob, rtJob, rtJobStandard);

		// All eight chain jobs get the cycle id and end date; RR gets the same extra fields as in
		// consoToInvoice.
		jobInstances.forEach(jobInstance -> {
			setCustomFields(jobInstance, dto.getEndDate(), billingCycle.getId());
			if(RR_JOB_CODE.equals(jobInstance.getCode())) {
				jobInstance.getCfValues().setValue("rateUntilDate", DateUtils.addDaysToDate(dto.getRateUntilDate(), 1));
				jobInstance.getCfValues().setValue("rateBC", List.of(new EntityReferenceWrapper(billingCycle)));
			}
		});

		calculConsoJob.setFollowingJob(calculConsoHTAJob);
		jobInstanceService.update(calculConsoJob);
		jobInstanceService.update(calculConsoHTAJob);

		// Taken before launch so that only a completion of the HTA job from this run counts as the
		// end of the stage.
		Date consoRunStart = new Date();
		long consoJobExecutionResultId = execute(calculConsoJob, billingCycle.getId(), dto.getEndDate());

		// Copies the runtime values of the consumption job, read after its launch, onto ConsoToEdr
		// before ConsoToEdr is saved.
		consoToEdrJob.setRunTimeValues(calculConsoJob.getRunTimeValues());
		// The second chain is linked and saved while the first is still running, but is launched
		// only after the first wait returns.
		consoToEdrJob.setFollowingJob(uJob);
		uJob.setFollowingJob(majorationMinorationJob);
		majorationMinorationJob.setFollowingJob(rrJob);
		rrJob.setFollowingJob(rtJob);
		rtJob.setFollowingJob(rtJobStandard);

		jobInstanceService.update(consoToEdrJob);
		jobInstanceService.update(uJob);
		jobInstanceService.update(majorationMinorationJob);
		jobInstanceService.update(rrJob);
		jobInstanceService.update(rtJob);
		jobInstanceService.update(rtJobStandard);

		// Wait for the whole consumption pipeline (CalculConso + CalculConsoHTA) before
		// starting ConsoToEdr.
		waitForPipelineCompletion(
				List.of(calculConsoJob, calculConsoHTAJob),
				calculConsoHTAJob,
				consoRunStart);

		// Cut-off for the second wait; completions of RT standard before this moment are ignored.
		Date edrRunStart = new Date();
		long edrJobExecutionResultId = execute(consoToEdrJob, billingCycle.getId(), dto.getEndDate());

		// Wait for the export chain (ConsoToEdr -> U -> Majoration -> RR -> RT -> RT_STANDARD)
		// to reach its final stage after the edrRunStart cut-off.
		waitForPipelineCompletion(
				List.of(consoToEdrJob, uJob, majorationMinorationJob, rrJob, rtJob, rtJobStandard),
				rtJobStandard,
				edrRunStart);

		// FULL_AUTOMATIC run over the requested end date, with rateUntilDate used as both last
		// transaction date and invoice date and as the reference date source.
		CreateBillingRunDto cBR = new CreateBillingRunDto();
		cBR.setBillingCycleCode(billingCycleCode);
		cBR.setBillingRunTypeEnum(BillingProcessTypesEnum.FULL_AUTOMATIC);
		cBR.setEndDate(dto.getEndDate());
		cBR.setLastTransactionDate(dto.getRateUntilDate());
		cBR.setInvoiceDate(dto.getRateUntilDate());
		cBR.setReferenceDate(ReferenceDateEnum.LAST_TRANSACTION_DATE);
		cBR.setComputeDatesAtValidation(false);
		cBR.setGenerateAO(true);
		cBR.setRejectAutoAction(BillingRunAutomaticActionEnum.MOVE);
		cBR.setSuspectAutoAction(BillingRunAutomaticActionEnum.MOVE);
		cBR.setPreReportAutoOnCreate(false);
		cBR.setPreReportAutoOnInvoiceLinesJob(true);
		cBR.setDisableAggregation(false);
		cBR.setDateAggregation(DateAggregationOption.MONTH_OF_USAGE_DATE);
		cBR.setUseAccountingArticleLabel(true);
		cBR.setAggregateUnitAmounts(false);


		// Reached only if both waits returned; an interrupted wait returns without throwing, so
		// creation proceeds in that case too.
		long billingRunId = invoicingApi.createBillingRun(cBR);

		// Advance the billing run status automatically.
		billingRunApiService.advancedStatus(billingRunId, true);

		// Wait for the three billing-run jobs (invoice-line creation, invoice-line update,
		// and invoicing) so the caller only regains control once they have finished.
		waitJobsEndRunning(List.of(ilJob, ilUJob, iJob));

		// Holds the two launch results and the billing run id for one cycle and period.
		Map<String, Object> results = new HashMap<>();
		results.put(BILLING_CYCLE_CODE, billingCycleCode);
		results.put("consoRunResultIds", consoJobExecutionResultId);
		results.put("edrRunResultIds", edrJobExecutionResultId);
		results.put("billingRunId", billingRunId);

		return Response.ok(results).build();
	}

	/**
	 * Requires both dates, with startDate not after endDate, then runs the full sequence once per
	 * month for one cycle.
	 */
	@Override
	public Response runMultiple(String billingCycleCode, MultiBillingRunDto params) {
		if (params == null || params.getStartDate() == null || params.getEndDate() == null) {
			throw new BusinessException("Les paramètres startDate et endDate sont obligatoires");
		}
		if (params.getStartDate().after(params.getEndDate())) {
			throw new BusinessException("startDate doit être antérieure ou égale à endDate");
		}

		List<Map<String, Object>> runResults = new ArrayList<>();
		// Iterate one calendar month at a time between startDate and endDate (inclusive).
		Calendar calendar = Utils.newCalendar();
		calendar.setTime(params.getStartDate());
		int month = 0;

		// Inclusive of endDate: a period equal to endDate still runs.
		while (!calendar.getTime().after(params.getEndDate())) {
			Date currentDate = calendar.getTime();
		  	// Both constructor arguments are the period date, so each run uses one date for both
		  	// values.
		  	CustomBillingRunDto dtoThisRun = new CustomBillingRunDto(currentDate, currentDate);
		  	// Any exception from the inner run stops the sweep and no aggregated response is
		  	// built, while runs already finished stay in place.
		  	var currentResponse = runConsoToBillingCycle(billingCycleCode, dtoThisRun);

		  	Map<String, Object> currentResult = new HashMap<>();
		  	currentResult.put(BILLING_CYCLE_CODE, billingCycleCode);
		  	currentResult.put("periodDate", currentDate);
		  	// Status and entity are copied from the inner response for each period.
		  	currentResult.put("status", currentResponse.getStatus());
		  	currentResult.put("result", currentResponse.getEntity());
		  	runResults.add(currentResult);

			// Next month, counted from startDate so that a start on the 31st stays at each month's end.
			calendar.setTime(params.getStartDate());
			// Each date is startDate plus n months, so a start on the 31st gives the last day of
			// February and then the 31st of March, instead of drifting to the 28th.
			calendar.add(Calendar.MONTH, ++month);
		}

		Map<String, Object> aggregatedResponse = new HashMap<>();
		aggregatedResponse.put("startDate", params.getStartDate());
		aggregatedResponse.put("endDate", params.getEndDate());
		aggregatedResponse.put("runsCount", runResults.size());
		aggregatedResponse.put("runs", runResults);

		return Response.ok(aggregatedResponse).build();
	}

	/**
	 * Same monthly sweep as {@link #runMultiple(String, MultiBillingRunDto)} but iterates over
	 * every billing cycle for each period. Cycles are processed sequentially.
	 */
	@Override
	public Response runMultiple(MultiBillingRunDto params) {
		if (params == null || params.getStartDate() == null || params.getEndDate() == null) {
			throw new BusinessException("Les paramètres startDate et endDate sont obligatoires");
		}
		if (params.getStartDate().after(params.getEndDate())) {
			throw new BusinessException("startDate doit être antérieure ou égale à endDate");
		}

		List<Map<String, Object>> runResults = new ArrayList<>();
		Calendar calendar = Utils.newCalendar();
		calendar.setTime(params.getStartDate());
		int month = 0;

		while (!calendar.getTime().after(params.getEndDate())) {
			Date currentDate = calendar.getTime();
			// The cycle list is read again each period, in the order list() returns, and each
			// cycle runs the full blocking sequence before the next one starts.
			for (var bc : billingCycleService.list()) {
				var currentResponse = runConsoToBillingCycle(bc.getCode(), new CustomBillingRunDto(currentDate, currentDate));

				Map<String, Object> currentResult = new HashMap<>();
				currentResult.put(BILLING_CYCLE_CODE, bc.getCode());
				currentResult.put("periodDate", currentDate);
				currentResult.put("status", currentResponse.getStatus());
				currentResult.put("result", currentResponse.getEntity());
				runResults.add(currentResult);
			}

			calendar.setTime(params.getStartDate());
			// Same start-relative month step as the single-cycle sweep.
			calendar.add(Calendar.MONTH, ++month);
		}

		Map<String, Object> aggregatedResponse = new HashMap<>();
		aggregatedResponse.put("startDate", params.getStartDate());
		aggregatedResponse.put("endDate", params.getEndDate());
		aggregatedResponse.put("runsCount", runResults.size());
		aggregatedResponse.put("runs", runResults);

		return Response.ok(aggregatedResponse).build();
	}

	/**
	 * Returns at once if none of the jobs has a running execution at the first check. Otherwise it
	 * polls every WAIT_POLL_MS with no limit on the number of polls, and ignores interruption.
	 */
	private void waitJobsEndRunning(List<JobInstance> jobInstances) {

		while (isJobRunning(jobInstances)) {
			try {
				Thread.sleep(WAIT_POLL_MS);
			} catch (InterruptedException e) {
				// Ignore
			}
		}
	}

	/**
	 * Polls the pipeline until none of its jobs is running and the terminal job has completed since
	 * the given date. Fails if a pipeline job ended badly, or if no job has been running for
	 * {@link #MAX_IDLE_POLLS_WITHOUT_TERMINAL} consecutive checks without the terminal job completing.
	 * This protects against hanging forever and against starting the following stage while the
	 * current stage has not completed.
	 */
	private void waitForPipelineCompletion(List<JobInstance> pipelineJobs, JobInstance terminalJob, Date since) {
		// Reset whenever a pipeline job is running, so the limit counts only consecutive idle
		// checks: 30 idle polls at 1000 ms is about 30 seconds.
		int idleWithoutTerminal = 0;
		boolean terminalCompleted = false;

		// Sleeps before the first check, giving a just-launched job one poll period to show as
		// running.
		while (true) {
			try {
				Thread.sleep(WAIT_POLL_MS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without throwing, so the caller carries
				// on as if the stage had finished.
				Thread.currentThread().interrupt();
				return;
			}

			// Remember whether the pipeline terminal job has completed instead of treating
			// "none running" as successful completion.
			if (!terminalCompleted) {
				// Latched once true, so a completion seen while other jobs still run is not lost.
				terminalCompleted = customJobExecutionResultService.hasCompletedSince(terminalJob, since);
			}

			// While any job runs, the wait goes on even if the terminal job has already completed.
			if (isJobRunning(pipelineJobs)) {
				idleWithoutTerminal = 0;
				continue;
			}

			// Success needs both no running job and a terminal completion since the cut-off.
			if (terminalCompleted) {
				// The pipeline reached its final job; no further wait.
				return;
			}

			// If any pipeline job ended badly, stop immediately.
			if (customJobExecutionResultService.hasFailedSince(pipelineJobs, since)) {
				throw new BusinessException("Chaîne de facturation interrompue avant d'atteindre " + terminalJob.getCode() + " (un job s'est terminé en FAILED/CANCELLED/SHUTDOWN) ; création du billing run annulée.");
			}

			// With MAX_IDLE_POLLS_WITHOUT_TERMINAL at 30, the 30th consecutive idle check without
			// a terminal completion throws.
			idleWithoutTerminal++;
			if (idleWithoutTerminal >= MAX_IDLE_POLLS_WITHOUT_TERMINAL) {
				throw new BusinessException("La chaîne de facturation n'a pas atteint le job final " + terminalJob.getCode() + " dans le délai prévu ; création du billing run annulée pour éviter des factures incomplètes.");
			}
		}
	}

	/**
	 * True when at least one job has a running execution according to
	 * findRunningExecutionByInstance; an empty list gives false.
	 */
	private boolean isJobRunning(List<JobInstance> jobInstances) {

		return jobInstances.stream()
				.anyMatch(jobInstance ->
						customJobExecutionResultService.findRunningExecutionByInstance(jobInstance).stream()
								.findAny()
								.isPresent());
	}

}
