/*
 * Declares a job that hands its whole run to CustomFilteringJobBean and describes the
 * configuration fields its instances carry. execute passes the result and job instance to the bean
 * and returns that same result object, so whatever the bean records on it is what the job reports.
 * getCustomFields builds a new map on each call. It places the fields on the Configuration tab in
 * the order set by the position argument of add.
 */
package org.cyberix.job.filtering;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.filter.Filter;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.job.Job;

/**
 * Runs a script on each record that a filter or a native query selects. The work is done by
 * CustomFilteringJobBean; this class declares the job's custom fields.
 */
@Stateless
public class CustomFilteringJob extends Job {

    /**
     * Applies-to code passed to buildCF for every field this class declares.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_CustomFilteringJob";

    @Inject
    private CustomFilteringJobBean customFilteringJobBean;

    /**
     * NEVER runs the job outside any transaction; the container rejects the call if the caller
     * already has one active.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean fills in the counts and errors on this result; the same object is returned
        // rather than a new one.
        customFilteringJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.UTILS;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // A new map on each call, keyed by field code.
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        // Default -1 for the run count and 0 for the wait; positions 0 to 9 set the display order.
        add(result, "nbRuns", resourceMessages.getString("jobExecution.nbRuns"), CustomFieldTypeEnum.LONG, "-1", 0);
        add(result, "waitingMillis", resourceMessages.getString("jobExecution.waitingMillis"), CustomFieldTypeEnum.LONG, "0", 1);
        add(result, "CustomFilteringJob_batchSize", "Batch size", CustomFieldTypeEnum.LONG, "500", 2);
        add(result, "CustomFilteringJob_idempotent", "Idempotent (page through the query results)", CustomFieldTypeEnum.BOOLEAN, "false", 3);
        add(result, "CustomFilteringJob_filter", "Filter", CustomFieldTypeEnum.ENTITY, null, 4).setEntityClazz(Filter.class.getName());
        add(result, "CustomFilteringJob_nativeQuery", "Native query (used instead of the filter)", CustomFieldTypeEnum.TEXT_AREA, null, 5);
        add(result, "CustomFilteringJob_targetEntityClass", "Entity class of the native query rows", CustomFieldTypeEnum.STRING, null, 6);
        // Kept in a variable because the script field needs two settings after it is built: the
        // entity class and the required flag.
        CustomFieldTemplate script = add(result, "CustomFilteringJob_script", "Script", CustomFieldTypeEnum.ENTITY, null, 7);
        script.setEntityClazz(ScriptInstance.class.getName());
        script.setValueRequired(true);
        // When this value is blank, CustomFiltringJobAsync falls back to Script.CONTEXT_RECORD as
        // the context key.
        add(result, "CustomFilteringJob_recordVariableName", "Record variable name", CustomFieldTypeEnum.STRING, "record", 8);
        // MAP storage makes the field hold key/value pairs rather than a single string.
        add(result, "CustomFilteringJob_variables", "Variables", CustomFieldTypeEnum.STRING, null, 9)
                .setStorageType(CustomFieldStorageTypeEnum.MAP);
        return result;
    }

    /**
     * Builds a field and stores it under its code, so a repeated code replaces the earlier field.
     * For example, position 7 gives the GUI placement "tab:Configuration:0;field:7". Returns the
     * field so the caller can chain further settings onto it.
     */
    private static CustomFieldTemplate add(Map<String, CustomFieldTemplate> fields, String code, String description, CustomFieldTypeEnum type,
                                           String defaultValue, int position) {
        CustomFieldTemplate field = CustomFieldTemplateUtils.buildCF(code, description, type, "tab:Configuration:0;field:" + position, defaultValue, APPLIES_TO_NAME);
        fields.put(code, field);
        return field;
    }
}
