/*
 * Creates accounting lines from account operations pending for the invoiceDate parameter. At start
 * it records the highest pending id and counts pending operations up to it. It then pages through
 * ids in pages of PAGE_SIZE using PendingEntityIdIterator. Each id or list of ids goes to
 * ComptaService. The parameter lookup override enforces batchSize in 1..PAGE_SIZE and requires
 * nbRuns to be exactly 1.
 */
package org.cyberix.admin.jobBean;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.repository.AccountOperationRepository;
import org.cyberix.service.ComptaService;

@Stateless
public class AlimentationComptaJobBean extends IteratorBasedJobBean<Long> {

    private static final String INVOICE_DATE_PARAM = "invoiceDate";

    /**
     * PAGE_SIZE bounds each repository page and is also the upper limit for batchSize.
     */
    private static final int PAGE_SIZE = 500;

    // Valeur par défaut du paramètre batchSize
    public static final long DEFAULT_BATCH_SIZE = 50;

    @Inject
    AccountOperationRepository accountOperationRepository;

    @Inject
    private ComptaService comptaService;

    /**
     * Crée les lignes comptables à partir des opérations de compte en attente
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {

        execute(jobExecutionResult, jobInstance,
                this::initJobAndGetDataToProcess,
                null,
                this::createComptaLine,
                this::createComptaLines,
                null,
                null, 
                null);
    }

    @Override
    protected Object getParamOrCFValue(JobInstance jobInstance, String cfCode, Object defaultValue) {
        if ("batchSize".equals(cfCode)) {
            Object value = super.getParamOrCFValue(jobInstance, cfCode, DEFAULT_BATCH_SIZE);
            // The value must be a Long. An Integer 50 is rejected even though it lies in range,
            // and 0 or 501 are rejected too.
            if (!(value instanceof Long) || (Long) value < 1 || (Long) value > PAGE_SIZE) {
                throw new BusinessException("batchSize doit être compris entre 1 et " + PAGE_SIZE);
            }
            return value;
        }
        if ("nbRuns".equals(cfCode)) {
            Object value = super.getParamOrCFValue(jobInstance, cfCode, 1L);
            // Only 1L is accepted, with 1L also the default when nbRuns is absent. A value of 2
            // throws, and the message cites the accounting document counter.
            if (!Long.valueOf(1L).equals(value)) {
                throw new BusinessException("AlimentationComptaJob exige nbRuns=1 pour le compteur de pièces comptables");
            }
            return value;
        }
        return super.getParamOrCFValue(jobInstance, cfCode, defaultValue);
    }

    private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        Date invoiceDate = (Date) getParamOrCFValue(jobExecutionResult.getJobInstance(), INVOICE_DATE_PARAM);
        // Capping the run at this id means operations that become pending after the start, with
        // higher ids, are left for a later run.
        Long maxId = accountOperationRepository.findLastPendingId(invoiceDate);
        // When nothing is pending, the item count is set to 0 and an empty Optional is returned.
        if (maxId == null) {
            jobExecutionResult.setNbItemsToProcess(0L);
            return Optional.empty();
        }
        jobExecutionResult.setNbItemsToProcess(accountOperationRepository.countPending(invoiceDate, maxId));
        // Each page request asks for at most PAGE_SIZE pending ids after the given id and never
        // beyond maxId.
        return Optional.of(new PendingEntityIdIterator(afterId -> accountOperationRepository.findPendingIds(invoiceDate, afterId, maxId, PAGE_SIZE)));
    }

    private void createComptaLine(Long accountOperationId, JobExecutionResultImpl jobExecutionResult) {
        comptaService.createComptaLineFromAccountOperation(accountOperationId, jobExecutionResult);
    }

    private void createComptaLines(List<Long> accountOperationIds, JobExecutionResultImpl jobExecutionResult) {
        comptaService.createComptaLinesFromAccountOperations(accountOperationIds, jobExecutionResult);
    }
}
