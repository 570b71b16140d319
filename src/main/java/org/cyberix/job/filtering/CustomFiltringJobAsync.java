package org.cyberix.job.filtering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.IEntity;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.filter.FilterService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInterface;

/**
 * Runs the job's script on a work set of records, one record after another.
 */
@Stateless
public class CustomFiltringJobAsync {

    @Resource
    private SessionContext sessionContext;
    @Inject
    private FilterService filterService;

    /**
     * Each record runs in its own transaction and is counted as processed or in error; the work set
     * stops early when the job is asked to stop.
     *
     * @param records            entities, or the plain rows of a native query with no target entity class
     * @param recordVariableName context key of the record ("record" when not given)
     * @param context            the job variables; each record gets its own copy
     * @return the number of records processed without error
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Future<String> launchAndForget(List<? extends IEntity> records, JobExecutionResultImpl result, ScriptInterface scriptInterface,
                                          String recordVariableName, CyberixUser lastCurrentUser, Map<String, Object> context) {
        CustomFiltringJobAsync self = sessionContext.getBusinessObject(CustomFiltringJobAsync.class);
        String recordKey = StringUtils.isBlank(recordVariableName) ? Script.CONTEXT_RECORD : recordVariableName;
        int processed = 0;
        for (Object record : records) {
            if (result.getJobInstance() != null && BaseJobBean.isJobRequestedToStop(result.getJobInstance().getId())) {
                break;
            }
            try {
                self.executeScript(scriptInterface, recordKey, record, context);
                result.registerSucces();
                processed++;
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                result.registerError(record instanceof IEntity ? ((IEntity) record).getId() : record, cause.getMessage());
            }
        }
        return new AsyncResult<>(String.valueOf(processed));
    }

    /** Runs the script on one record, read again in its own transaction, rolled back when the script fails. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void executeScript(ScriptInterface scriptInterface, String recordKey, Object record, Map<String, Object> context) {
        Map<String, Object> recordContext = new HashMap<>(context);
        recordContext.put(recordKey, record instanceof IEntity ? filterService.retrieveIfNotManaged((IEntity) record) : record);
        try {
            scriptInterface.execute(recordContext);
        } catch (RuntimeException e) {
            sessionContext.setRollbackOnly();
            throw e;
        }
    }
}
