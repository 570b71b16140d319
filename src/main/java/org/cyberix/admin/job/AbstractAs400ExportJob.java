/*
 * Runs an AS/400 export once per launch over an inclusive date window ending today. execute reads
 * the URL and timeout settings and rejects values of the wrong type. It starts the window on the
 * day the last successful execution started, passes the settings and window to the subclass's
 * executeExport, and records the report it returns. Subclasses supply the template code that ties
 * the two custom fields to their own job instance type.
 */
package org.cyberix.admin.job;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.repository.JobExecutionResultRepository;
import org.cyberix.service.job.Job;

/**
 * Common behaviour for jobs that must call their AS/400 integration over WS.
 */
public abstract class AbstractAs400ExportJob extends Job {

    /**
     * Each key is both a custom field code in getCustomFields and the lookup key in execute, so
     * the two sides must change together.
     */
    public static final String WS_URL = "wsUrl";
    public static final String DEFAULT_WS_URL = "http://localhost:5015/api/v1/job/launch";
    public static final String REQUEST_TIMEOUT_SECONDS = "requestTimeoutSeconds";
    /**
     * 60 × 60 = 3600 seconds, one hour.
     */
    public static final long DEFAULT_REQUEST_TIMEOUT_SECONDS = 60L * 60L;

    /**
     * Both ends of the window are computed in this one zone, so the last run's start and today
     * fall on the same calendar.
     */
    private static final ZoneId EXPORT_ZONE = ZoneId.of("Pacific/Noumea");
    /** Start date used when no previous successful execution exists. */
    private static final LocalDate INITIAL_START_DATE = LocalDate.of(1900, 1, 1);

    @Inject
    private JobExecutionResultRepository executionRepository;

    /**
     * Returns the job template code the custom fields apply to.
     */
    protected abstract String getJobTemplateCode();

    /**
     * Executes the technical integration for one bounded period.
     */
    protected abstract String executeExport(String wsUrl, long requestTimeoutSeconds, LocalDate startDate, LocalDate endDate) throws BusinessException;

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {

        Map<String, CustomFieldTemplate> result = new HashMap<>();
        // The entity string joins JobInstance_ with getJobTemplateCode(), for example
        // JobInstance_ExportFactuAs400Job, so each subclass gets its own pair of fields.
        result.put(WS_URL, CustomFieldTemplateUtils.buildCF(
            WS_URL,
            "oc-job-compta job launch URL",
            CustomFieldTypeEnum.STRING,
            "tab:Configuration:0;field:0",
            DEFAULT_WS_URL,
            true,
            "JobInstance_" + getJobTemplateCode()));
        result.put(REQUEST_TIMEOUT_SECONDS, CustomFieldTemplateUtils.buildCF(
            REQUEST_TIMEOUT_SECONDS,
            "Web service timeout (seconds)",
            CustomFieldTypeEnum.LONG,
            "tab:Configuration:0;field:1",
            Long.toString(DEFAULT_REQUEST_TIMEOUT_SECONDS),
            true,
            "JobInstance_" + getJobTemplateCode()));
        return result;
    }

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) throws BusinessException {

        Object wsUrlValue = getParamOrCFValue(jobInstance, WS_URL, DEFAULT_WS_URL);
        Object timeoutValue = getParamOrCFValue(jobInstance, REQUEST_TIMEOUT_SECONDS, DEFAULT_REQUEST_TIMEOUT_SECONDS);
        // A null fails here before any work is done, and so does a value of another type, such as
        // a non-String URL or an Integer timeout.
        if (!(wsUrlValue instanceof String) || !(timeoutValue instanceof Long)) {
            throw new BusinessException("Le paramètre " + WS_URL + " doit être une chaîne de caractères et "
                + REQUEST_TIMEOUT_SECONDS + " doit être un entier de type Long");
        }
        jobExecutionResult.setNbItemsToProcess(1L);
        LocalDate endDate = LocalDate.now(EXPORT_ZONE);
        // The window reuses the start day of the last success, so periods overlap: if that run
        // started on day D and today is T, days D through T are exported, and day D is exported
        // again.
        LocalDate startDate = executionRepository.findLastSuccessfulStartDate(jobInstance)
            .map(date -> date.toInstant().atZone(EXPORT_ZONE).toLocalDate())
            .orElse(INITIAL_START_DATE);
        jobExecutionResult.addReport("Inclusive export period: " + startDate + " -> " + endDate);
        String report = executeExport((String) wsUrlValue, (Long) timeoutValue, startDate, endDate);
        jobExecutionResult.addReport(report);
        // Reached only when executeExport returns; if it throws, the period line is already in the
        // report but no success is registered.
        jobExecutionResult.registerSucces();
        return jobExecutionResult;
    }
}
