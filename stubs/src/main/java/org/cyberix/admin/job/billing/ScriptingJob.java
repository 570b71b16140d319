/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.model.IEntity;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.hibernate.Hibernate;

/**
 * Runs the script scriptCode (its class name) on each entity the JPQL query of the instance returns, as
 * the context's record, one transaction per entity. The query may use :billingCycleId and :endDate, bound
 * from the values of the same codes. Without a script or a query there is nothing to do.
 */
@Stateless
public class ScriptingJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        String scriptCode = (String) getParamOrCFValue(jobInstance, "scriptCode");
        String jpql = (String) getParamOrCFValue(jobInstance, "query");
        if (scriptCode == null || jpql == null) {
            result.addReport("No script or query: nothing to do");
            return result;
        }
        Query query = em.createQuery(jpql);
        for (String code : List.of("billingCycleId", "endDate")) {
            if (jpql.contains(":" + code)) {
                Object value = getParamOrCFValue(jobInstance, code);
                query.setParameter(code, value instanceof Number ? (Object) ((Number) value).longValue() : value);
            }
        }
        @SuppressWarnings("unchecked")
        List<Object> records = query.getResultList();
        result.setNbItemsToProcess(records.size());
        iteratorBasedJobProcessing.processItems(result, new SynchronizedIterator<>(records), (Object record, JobExecutionResultImpl r) -> {
            Map<String, Object> context = new HashMap<>();
            context.put(Script.CONTEXT_RECORD, em.find(Hibernate.getClass(record), ((IEntity) record).getId()));
            scriptInstanceService.execute(scriptCode, context);
            r.registerSucces();
        }, null, null, 1, 0, true, true);
        return result;
    }
}
