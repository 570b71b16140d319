/*
 * Runs a configurable script over batches of entities, which are chosen either by a stored filter
 * or by a native SQL query whose qp_ placeholders are filled from the job's variable map. Job
 * parameters set the thread count, batch size, pause between batches and paging mode. Each batch
 * is split into sub-lists, and each sub-list goes to an asynchronous worker. The job waits for
 * every worker before it flushes and clears the entity manager and reads the next batch. One
 * context map is passed to the script's init, to every worker and to terminate, so all of them
 * share its state.
 */
package org.cyberix.job.filtering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;

import org.obroto.admin.messaging.MessagingConstants;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.exception.InvalidScriptException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.admin.job.logging.JobLoggingInterceptor;
import org.cyberix.interceptor.PerformanceInterceptor;
import org.cyberix.model.IEntity;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.filter.Filter;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.filter.FilterService;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.script.ScriptInterface;
import org.slf4j.Logger;

@Stateless
public class CustomFilteringJobBean extends BaseJobBean {
    @Inject
    private Logger log;
    @Inject
    private FilterService filterService;
    @Inject
    private ScriptInstanceService scriptInstanceService;
    @Inject
    private CustomFiltringJobAsync customFiltringJobAsync;
    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Interceptors({JobLoggingInterceptor.class, PerformanceInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        ScriptInterface scriptInterface = null;
        Map<String, Object> context = null;

        // A value of -1, which is also the default, means one run per available processor; the
        // result sets how many sub-lists each batch is split into.
        Long nbRuns = (Long) this.getParamOrCFValue(jobInstance, "nbRuns", -1L);
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime()
                    .availableProcessors();
        }

        int nbThreads = nbRuns.intValue();
        Long waitingMillis = (Long) this.getParamOrCFValue(jobInstance, "waitingMillis", 0L);

        // Each fetch reads nbThreads times batchSize rows, e.g. 4 threads with the default 500
        // give a limit of 2000 rows per pass, so each worker gets about batchSize rows.
        Long batchSize = (Long) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_batchSize", 500L);
        Boolean idempotent = (Boolean) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_idempotent", false);
        int globalBatchSize = nbThreads * batchSize.intValue();

        try {
            Class<?> targetClass = null;
            Object targetEntityClass = this.getParamOrCFValue(jobInstance, "CustomFilteringJob_targetEntityClass");
            // A blank or absent class name leaves targetClass null, and native query rows are then
            // returned unmapped instead of as that entity type.
            if(targetEntityClass!=null && StringUtils.isNotBlank((String) targetEntityClass)) {
                try {
                    targetClass = Class.forName(((String) targetEntityClass));
                } catch (ClassNotFoundException e) {
                    result.registerError("Target Entity Class " + targetEntityClass + " not found");
                    return;
                }
            }
            String filterCode = this.getFilterCode(jobInstance);

            String scriptCode = ((EntityReferenceWrapper) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_script"))
                    .getCode();
            String recordVariableName = (String) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_recordVariableName");

            String nativeQuery = (String) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_nativeQuery");

            // A missing or invalid script ends the job with its error registered, before any rows
            // are read.
            try {
                scriptInterface = this.scriptInstanceService.getScriptInstance(scriptCode);
            } catch (EntityNotFoundException | InvalidScriptException e) {
                result.registerError(e.getMessage());
                return;
            }

            // init context from the job variables
            context = (Map<String, Object>) this.getParamOrCFValue(jobInstance, "CustomFilteringJob_variables");
            // The variable map seeds both the script context and the qp_ query placeholders; when
            // the job defines none, an empty map is used.
            if(context==null) {
                context = new HashMap<>();
            }

            Filter filter = this.filterService.findByCode(filterCode);

            if (filter == null && StringUtils.isBlank(nativeQuery)) {
                result.registerError("Cant find filter or native query : " + filterCode);
                return;
            }

            // init runs once, before the first batch; terminate in the finally block is its
            // counterpart.
            scriptInterface.init(context);

            CyberixUser lastCurrentUser = currentUser.unProxy();

            EntityManager em = filterService.getEntityManager();

            int firstResult = 0;
            boolean hasMoreResults = true;
            List<Future<String>> futures = new ArrayList<Future<String>>();

            while (hasMoreResults) {
                List<? extends IEntity> globalList = null;
                // A non-blank native query takes precedence over the filter, and it is rebuilt
                // from the current context on every pass.
                if (StringUtils.isNotBlank(nativeQuery)) {

                    String finalQuery = buildQuery(nativeQuery, context);

                    Query query = null;

                    if (targetClass != null) {
                        query = em.createNativeQuery(finalQuery, targetClass);
                    } else {
                        query = em.createNativeQuery(finalQuery);
                    }

                    // With the flag set, pages advance by offset through firstResult; without it
                    // every pass reads from the first row, so the loop moves on only as far as
                    // processed rows stop matching the query.
                    if (Boolean.TRUE.equals(idempotent)) {
                        query.setFirstResult(firstResult);
                    }
                    query.setMaxResults(globalBatchSize);

                    globalList = query.getResultList();
                } else if (filter != null) {
                    // The filter path loads its whole result in one call, so it makes a single
                    // pass.
                    globalList = filterService.filteredListAsObjects(filter);
                    hasMoreResults = false;
                }

                if (globalList != null && !globalList.isEmpty()) {
                    result.addNbItemsToProcess(globalList.size());
                    // The batch is split into work sets for nbThreads workers, and empty sets are
                    // skipped.
                    SubListCreator dispatcher = new SubListCreator((List<IEntity>) globalList, nbThreads);
                    while (dispatcher.isHasNext()) {
                        List<? extends IEntity> threadWorkSet = dispatcher.getNextWorkSet();

                        if (CollectionUtils.isNotEmpty(threadWorkSet)) {
                            futures.add(customFiltringJobAsync.launchAndForget(threadWorkSet, result, scriptInterface,
                                    recordVariableName, lastCurrentUser, context));
                        }
                    }

                    // Blocks until every worker of this batch finishes. A worker's exception is
                    // recorded as a job error and a report line instead of stopping the job, and
                    // the remaining futures are still awaited.
                    for (Future<String> future : futures) {
                        try {
                            future.get();
                        } catch (InterruptedException e) {
                            log.error("", e);
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            result.registerError(cause.getMessage());
                            result.addReport(cause.getMessage());
                            log.error("Failed to execute async method", cause);
                        }
                    }

                    futures.clear();

                    // Flushing writes the workers' changes, and clearing detaches the batch so the
                    // persistence context does not grow from pass to pass.
                    em.flush();
                    em.clear();

                    firstResult += globalList.size();

                    // A short page means the query is exhausted, e.g. 1500 rows against a 2000
                    // limit make this the last pass.
                    if(globalList.size()<globalBatchSize) {
                        hasMoreResults = false;
                    }

                    // The pause happens only between batches, never after the last one.
                    if (waitingMillis > 0L && hasMoreResults) {
                        try {
                            Thread.sleep(waitingMillis.longValue());
                        } catch (InterruptedException e) {
                            log.error("Job interrupted", e);
                        }
                    }
                } else {
                    hasMoreResults = false;
                }
            }

        } catch (Exception e) {
            // Any other failure, such as a malformed native query, is logged and replaces the
            // report with its message; the finally block still calls terminate.
            log.error("Error on execute",e);
            result.setReport("error:"+e.getMessage());
        } finally {
            try {
                if (scriptInterface != null) {
                    scriptInterface.terminate(context);
                }
            } catch (Exception e) {
                log.error("Error on finally execute",e);
                result.setReport("finalize error:"+e.getMessage());
            }
        }
    }

    /**
     * Returns the code of the referenced filter, or null when the job has no filter parameter.
     */
    private String getFilterCode(JobInstance jobInstance) {
        String filterCode = null;
        Object paramOrCFValue = this.getParamOrCFValue(jobInstance, "CustomFilteringJob_filter");
        if(paramOrCFValue!=null) {
            filterCode = ((EntityReferenceWrapper) paramOrCFValue).getCode();
        }
        return filterCode;
    }

    /**
     * Substitutes each context key that starts with qp_ into the query text, and the key's suffix
     * picks the handling; all other keys are ignored, and each key is used as a regular expression
     * pattern by replaceAll.
     */
    public String buildQuery(String nativeQuery, Map<String, Object> context) {

        if (MapUtils.isNotEmpty(context)) {
            for (String key : context.keySet()) {
                if (key.trim().startsWith("qp_")) {
                    if (key.trim().endsWith("_strings")
                            && context.get(key) != null
                            && StringUtils.isNotEmpty(context.get(key).toString())) {
                        // Each comma-separated value is mapped through
                        // MessagingConstants.messageMap, with unknown values becoming an empty
                        // string, and the quoted list replaces the quoted placeholder, e.g. two
                        // values give 'x','y'.
                        if (key.trim().equals("qp_notif_prio_strings")) {
                            String[] valuesArray = context.get(key).toString().trim().split(",");
                            if (valuesArray != null && valuesArray.length > 0) {

                                List<String> valuesList = new ArrayList<>(valuesArray.length);
                                for (int i = 0; i < valuesArray.length; i++) {
                                    valuesList.add(MessagingConstants.messageMap.getOrDefault(valuesArray[i].trim(), ""));
                                }
                                if (CollectionUtils.isNotEmpty(valuesList)) {
                                    String values = "'" + String.join("','", valuesList) + "'";
                                    nativeQuery = nativeQuery.replaceAll("'" + key.trim() + "'", values);
                                }
                            }
                        } else {

                            // Other _strings keys quote each untrimmed value, e.g. a,b'c becomes
                            // 'a','b''c' in place of the quoted key; quoteReplacement keeps any $
                            // or backslash literal.
                            String[] rawValues = context.get(key).toString().trim().split(",");
                            List<String> quotedValues = new ArrayList<>(rawValues.length);
                            for (String rawValue : rawValues) {
                                quotedValues.add(quoteLiteral(rawValue));
                            }
                            String values = String.join(",", quotedValues);
                            nativeQuery = nativeQuery.replaceAll("'" + key.trim() + "'", Matcher.quoteReplacement(values));
                        }
                    } else if (key.trim().endsWith("_int")) {
                        // Values are parsed as long, so " 25 " becomes 25 and non-numeric text
                        // throws NumberFormatException; a null or blank value becomes 0, and the
                        // placeholder is left unquoted.
                        if (context.get(key) != null
                                && !context.get(key).toString().isBlank()) {
                            nativeQuery = nativeQuery.replaceAll(key.trim(), String.valueOf(Long.parseLong(context.get(key).toString().trim())));
                        } else {
                            nativeQuery = nativeQuery.replaceAll(key.trim(), "0");
                        }

                    } else {
                        // Any other qp_ key is replaced by its trimmed text as is, or removed when
                        // the value is null.
                        nativeQuery = nativeQuery.replaceAll(key.trim(), context.get(key) != null ? context.get(key).toString().trim() : "");
                    }
                }
            }
        }
        return nativeQuery;
    }

    /**
     * Wraps the value in single quotes and doubles any embedded quote, the SQL string-literal
     * escape.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
