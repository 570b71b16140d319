/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;

import org.cyberix.model.crm.CustomFieldTemplate;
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
        if (field == null || field.getDefaultValue() == null) {
            return null;
        }
        switch (field.getFieldType()) {
        case LONG:
            return Long.valueOf(field.getDefaultValue());
        case DOUBLE:
            return Double.valueOf(field.getDefaultValue());
        case BOOLEAN:
            return Boolean.valueOf(field.getDefaultValue());
        default:
            return field.getDefaultValue();
        }
    }
}
