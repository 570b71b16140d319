/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.cyberix.service.job.JobExecutionErrorService;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the beans that do a job's work: parameters, stop requests and result services. */
public abstract class BaseJobBean {

    /** Stop requests by job instance id; TRUE asks running work of that instance to stop. */
    public static final Map<Long, Boolean> requestToStopJobs = new ConcurrentHashMap<>();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected JobExecutionResultService jobExecutionResultService;

    @Inject
    protected JobExecutionErrorService jobExecutionErrorService;

    @Inject
    protected JobExecutionService jobExecutionService;

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    public static boolean isJobRequestedToStop(Long jobInstanceId) {
        return jobInstanceId != null && Boolean.TRUE.equals(requestToStopJobs.get(jobInstanceId));
    }

    /** Does the job's work for the instance; beans whose work takes other inputs have their own entry. */
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return getParamOrCFValue(jobInstance, code, null);
    }

    /**
     * The value passed at launch, else the instance's custom field value, else the default value of
     * the custom field the job declares, else the given default.
     */
    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        return paramOrCFValue(jobInstance, code, defaultValue);
    }

    public static Object paramOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        Object value = jobInstance.getParamValue(code);
        if (value == null) {
            value = jobInstance.getCfValue(code);
        }
        if (value == null && jobInstance.getJobTemplate() != null) {
            value = declaredDefault(jobInstance.getJobTemplate(), code);
        }
        return value == null ? defaultValue : value;
    }

    private static Object declaredDefault(String jobTemplate, String code) {
        Map<String, CustomFieldTemplate> fields = CDI.current().select(JobExecutionService.class).get().getJob(jobTemplate).getCustomFields();
        CustomFieldTemplate field = fields == null ? null : fields.get(code);
        return field == null ? null : typedValue(field, field.getDefaultValue());
    }

    /** The value as the custom field's type (LONG: Long, DOUBLE: Double, BOOLEAN: Boolean); other types as given. */
    public static Object typedValue(CustomFieldTemplate field, Object value) {
        if (value == null || field.getFieldType() == null) {
            return value;
        }
        switch (field.getFieldType()) {
        case LONG:
            return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString());
        case DOUBLE:
            return value instanceof Number ? (Object) ((Number) value).doubleValue() : Double.valueOf(value.toString());
        case BOOLEAN:
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        default:
            return value;
        }
    }
}
