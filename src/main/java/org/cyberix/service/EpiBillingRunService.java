/*
 * Extends the standard billing-run service with two behaviours, leaving every other path to the
 * parent. After the parent applies automatic validation with status VALIDATED, each VALIDATED
 * invoice of the run is reloaded and passed to the lifecycle service for finalization. For a run
 * whose billing cycle is of type SUBSCRIPTION, the entities to invoice are the subscriptions that
 * have OPEN invoice lines for the run. In the v11 job path, those subscriptions are grouped by
 * billing account and fed to a multi-threaded iterator. Each subscription is invoiced in its own
 * transaction, while shared counters and a first-failure holder decide the outcome and whether
 * totals are published.
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.inject.Specializes;
import javax.inject.Inject;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.admin.job.InvoicingJobV2Bean;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.admin.job.JobStopRequests;
import org.cyberix.model.IBillableEntity;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.BillingRunExtensionService;
import org.cyberix.service.billing.impl.BillingRunService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.job.JobExecutionService;

/**
 * Surcharge du service standard de gestion des runs de facturation.
 *
 * <p>Deux ajouts métier :
 *
 * <ul>
 *   <li><b>Finalisation en batch</b> : lorsque le run est validé en automatique (statut
 *       de validation cible {@code VALIDATED}), chaque facture validée du run est finalisée via
 *       {@link ReleveBillingLifecycleService#finalizeInvoice(Invoice)}.
 *   <li><b>Méthode v11 — run déclenché sur un cycle de facturation à la souscription</b> : les
 *       entités à facturer sont les souscriptions disposant de lignes de facturation
 *       ouvertes (filtrées sur le run), et les souscriptions lancées en parallèle sont
 *       <b>regroupées par compte de facturation</b>, chaque souscription étant facturée dans une
 *       transaction distincte via {@link InvoiceService#createAggregatesAndInvoiceWithILInNewTransaction}.
 *       Pour tout autre type de cycle, le comportement standard de
 *       {@link BillingRunService} est conservé.
 * </ul>
 */
@Specializes
@Stateless
public class EpiBillingRunService extends BillingRunService {

    /**
     * Souscriptions facturables du run : les cibles des lignes de facturation de statut OPEN
     * rattachées au run (ou non rattachées mais portant le cycle).
     */
    private static final String OPEN_IL_SUBSCRIPTION_IDS_SUBQUERY =
            "select il.subscription.id from InvoiceLine il "
                    + "where il.status = 'OPEN' "
                    + "and (il.billingRun.id = :billingRunId "
                    + "or (il.billingRun.id is null and il.subscription.billingCycle.id = :billingCycleId))";

    /**
     * Souscriptions du run disposant de lignes OPEN, avec l'identifiant de leur compte de
     * facturation.
     */
    private static final String SUBSCRIPTIONS_WITH_BA_AND_OPEN_IL_QUERY =
            "select s, ua.billingAccount.id from Subscription s join s.userAccount ua "
                    + "where s.id in (" + OPEN_IL_SUBSCRIPTION_IDS_SUBQUERY + ") "
                    + "order by s.id";

    /**
     * Souscriptions du cycle, utilisées hors méthode v11.
     */
    private static final String SUBSCRIPTIONS_BY_BILLING_CYCLE_QUERY =
            "select s from Subscription s where s.billingCycle.id = :billingCycleId order by s.id";

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private BillingRunExtensionService billingRunExtensionService;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Inject
    private JobExecutionService jobExecutionService;

    /**
     * Receives, one at a time, each invoice left VALIDATED after automatic validation.
     */
    @Inject
    private ReleveBillingLifecycleService lifecycleService;

    /**
     * The parent's validation runs first; the extra finalization step happens only when the target
     * status is VALIDATED, and the parent's returned run is used for the query and returned
     * unchanged.
     */
    @Override
    public BillingRun applyAutomaticValidationActions(BillingRun billingRun, InvoiceStatusEnum validationStatus) {
        BillingRun result = super.applyAutomaticValidationActions(billingRun, validationStatus);

        if (validationStatus == InvoiceStatusEnum.VALIDATED) {
            // Writes the parent's pending changes so the query below sees the invoices it has just
            // moved to VALIDATED.
            getEntityManager().flush();

            // Filters on the run id and VALIDATED status, ordered by id, so invoices are finalized
            // in ascending id order.
            List<Invoice> invoices = getEntityManager()
                    .createQuery("select i from Invoice i where i.billingRun.id = :id and i.status = :status order by i.id",
                            Invoice.class)
                    .setParameter("id", result.getId())
                    .setParameter("status", InvoiceStatusEnum.VALIDATED)
                    .getResultList();
            for (Invoice invoice : invoices) {
                // Rechargée depuis la base : l'état en mémoire peut être périmé après la validation.
                getEntityManager().refresh(invoice);
                lifecycleService.finalizeInvoice(invoice);
            }
        }

        return result;
    }

    @Override
    public List<? extends IBillableEntity> getEntitiesToInvoice(BillingRun billingRun, boolean v11Process) {
        BillingCycle billingCycle = billingRun.getBillingCycle();

        // A null cycle or any non-SUBSCRIPTION cycle type goes to the parent.
        if (!isSubscriptionBillingCycle(billingCycle)) {
            return super.getEntitiesToInvoice(billingRun, v11Process);
        }

        // In v11 mode only subscriptions with OPEN invoice lines for this run are taken; each
        // appears once because the query filters with an id IN subquery. Otherwise every
        // subscription of the cycle is returned, whether or not it has open lines, ordered by id.
        List<Subscription> subscriptions = v11Process
                ? findSubscriptionsWithOpenInvoiceLines(billingRun).stream().map(row -> (Subscription) row[0]).collect(Collectors.toList())
                : getEntityManager()
                        .createQuery("select s from Subscription s where s.billingCycle.id = :billingCycleId order by s.id", Subscription.class)
                        .setParameter("billingCycleId", billingCycle.getId())
                        .getResultList();

        log.info("BillingRun {} (cycle {}) : {} souscription(s) à facturer", billingRun.getId(), billingCycle.getCode(), subscriptions.size());
        return subscriptions;
    }

    /**
     * NOT_SUPPORTED keeps this method outside any transaction, so each subscription's invoicing
     * commits or rolls back on its own, and invoices already created survive a later failure.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void createAggregatesAndInvoiceWithIl(BillingRun billingRun, long nbRuns, long waitingMillis, Long jobInstanceId,
            JobExecutionResultImpl jobExecutionResult, boolean v11Process) throws BusinessException {

        // Hors méthode v11 lancée par un job sur un cycle à la souscription : comportement standard.
        if (!v11Process || jobExecutionResult == null || jobExecutionResult.getJobInstance() == null
                || !isSubscriptionBillingCycle(billingRun.getBillingCycle())) {
            // Also taken when there is no job instance, since thread count and waiting time are
            // read from it.
            super.createAggregatesAndInvoiceWithIl(billingRun, nbRuns, waitingMillis, jobInstanceId, jobExecutionResult, v11Process);
            return;
        }

        // Example: rows (s1, BA10), (s2, BA20), (s3, BA10) give [[s1, s3], [s2]].
        List<List<Subscription>> subscriptionsByBillingAccount =
                groupByBillingAccount(findSubscriptionsWithOpenInvoiceLines(billingRun));
        int nbSubscriptions = subscriptionsByBillingAccount.stream().mapToInt(List::size).sum();
        // The subscription count is stored on the run before invoicing starts, including when it
        // is zero.
        billingRunExtensionService.updateBillingRun(billingRun.getId(), null, nbSubscriptions, null, null);

        // Nothing to invoice ends the run normally: no exception and no totals published.
        if (nbSubscriptions == 0) {
            log.info("BillingRun {} : aucune souscription à facturer", billingRun.getId());
            return;
        }

        JobInstance jobInstance = jobExecutionResult.getJobInstance();
        // Threads are capped at the number of billing-account groups; for example nbRuns 8 with 3
        // groups gives 3 threads. The nbRuns and waitingMillis arguments of this method serve only
        // the parent path; here both come from the job instance.
        long nbThreads = Math.min(resolveNbRuns(jobInstance), subscriptionsByBillingAccount.size());
        long waitingBetweenThreads = resolveLongParam(jobInstance, "waitingMillis", 0L);
        log.info("BillingRun {} : facturation de {} souscription(s) ({} compte(s) de facturation) sur {} thread(s)",
                billingRun.getId(), nbSubscriptions, subscriptionsByBillingAccount.size(), nbThreads);

        // Invoice checks run unless the run is flagged to skip its validation script.
        boolean automaticInvoiceCheck = !billingRun.isSkipValidationScript();
        // State shared by all worker threads: totals are locked internally, firstFailure holds the
        // first exception only, and the counter counts groups whose subscriptions were all
        // invoiced.
        InvoicingTotals totals = new InvoicingTotals();
        AtomicReference<Exception> firstFailure = new AtomicReference<>();
        AtomicInteger completedBillingAccounts = new AtomicInteger();
        // The explicit job instance id wins over the id of the result's job instance for stop and
        // cancel checks.
        Long stopCheckJobInstanceId = jobInstanceId != null ? jobInstanceId : jobInstance.getId();

        // Une demande d'arrêt obsolète est effacée si le job n'est pas annulé.
        if (!jobExecutionService.isJobCancelled(stopCheckJobInstanceId)) {
            JobStopRequests.clearStaleStopRequest(stopCheckJobInstanceId);
        }

        // Au premier échec ou à la demande d'arrêt, les souscriptions restantes ne sont plus
        // facturées ; les factures déjà créées sont conservées.
        BiConsumer<List<Subscription>, JobExecutionResultImpl> invoiceBillingAccountSubscriptions = (subscriptions, result) -> {
            // Each call receives one billing account's list, so that account's subscriptions are
            // invoiced one after another in a single thread.
            for (Subscription subscription : subscriptions) {
                // Checked before each subscription, so a failure or stop request in any thread
                // halts this group at its next subscription, never mid-invoice.
                if (firstFailure.get() != null || BaseJobBean.isJobRequestedToStop(stopCheckJobInstanceId)) {
                    return;
                }
                try {
                    List<Invoice> invoices = invoiceService.createAggregatesAndInvoiceWithILInNewTransaction(subscription, billingRun, null, null,
                            null, null, null, false, automaticInvoiceCheck, false);
                    totals.add(invoices, jobExecutionResult);
                } catch (Exception e) {
                    log.error("BillingRun {} : échec de la facturation de la souscription {}", billingRun.getId(), subscription.getId(), e);
                    // compareAndSet keeps only the first exception; later failures are just
                    // logged.
                    firstFailure.compareAndSet(null, e);
                    return;
                }
            }
            // Reached only when the loop finished without an early return, so stopped or failed
            // groups are not counted.
            completedBillingAccounts.incrementAndGet();
        };

        boolean canceled = iteratorBasedJobProcessing.processItems(jobExecutionResult, new SynchronizedIterator(subscriptionsByBillingAccount),
                invoiceBillingAccountSubscriptions, null, null, nbThreads, waitingBetweenThreads, false, false);

        // A failure takes precedence over cancellation and is rethrown wrapped in a
        // BusinessException.
        if (firstFailure.get() != null) {
            throw new BusinessException(firstFailure.get());
        }

        // Also catches groups skipped by the in-loop stop check when processItems does not report
        // cancellation. Example: 5 groups, 3 completed, stop requested gives "3/5 comptes de
        // facturation traités, arrêt du job demandé".
        if (canceled || completedBillingAccounts.get() != subscriptionsByBillingAccount.size()) {
            throw new BusinessException("BillingRun " + billingRun.getId() + " : facturation incomplète ("
                    + completedBillingAccounts.get() + "/" + subscriptionsByBillingAccount.size() + " comptes de facturation traités"
                    + (canceled ? ", arrêt du job demandé" : "") + ").");
        }

        // Totals reach the job bean only when every group completed.
        totals.publish();
    }

    private static boolean isSubscriptionBillingCycle(BillingCycle billingCycle) {
        return billingCycle != null && billingCycle.getType() == BillingEntityTypeEnum.SUBSCRIPTION;
    }

    /**
     * Each row is [Subscription, billing account id] ordered by subscription id; the cycle must be
     * non-null, which callers ensure by checking the cycle type first.
     */
    private List<Object[]> findSubscriptionsWithOpenInvoiceLines(BillingRun billingRun) {
        return getEntityManager()
                .createQuery(SUBSCRIPTIONS_WITH_BA_AND_OPEN_IL_QUERY, Object[].class)
                .setParameter("billingRunId", billingRun.getId())
                .setParameter("billingCycleId", billingRun.getBillingCycle().getId())
                .getResultList();
    }

    /**
     * LinkedHashMap keeps first-seen order, so groups are ordered by their lowest subscription id
     * and each group lists its subscriptions by id.
     */
    private static List<List<Subscription>> groupByBillingAccount(List<Object[]> subscriptionAndBillingAccountIds) {
        Map<Long, List<Subscription>> groups = new LinkedHashMap<>();
        for (Object[] row : subscriptionAndBillingAccountIds) {
            groups.computeIfAbsent((Long) row[1], billingAccountId -> new ArrayList<>()).add((Subscription) row[0]);
        }
        return new ArrayList<>(groups.values());
    }

    /** Paramètre {@code nbRuns} du job, défaut = nombre de processeurs. */
    private long resolveNbRuns(JobInstance jobInstance) {
        // The default of -1 makes an absent, zero or negative value fall back to the processor
        // count; "0" also falls back.
        long nbRuns = resolveLongParam(jobInstance, "nbRuns", -1L);
        return nbRuns > 0 ? nbRuns : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Looks up the job parameter first, then the custom field of the same code. A Number is
     * truncated by longValue (2.9 gives 2), a non-blank string is trimmed and parsed, an
     * unparsable string logs a warning, and any other type or blank value returns the default.
     */
    private long resolveLongParam(JobInstance jobInstance, String code, long defaultValue) {
        Object value = jobInstance.getParamValue(code);
        if (value == null) {
            value = customFieldInstanceService.getCFValue(jobInstance, code);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isBlank()) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                log.warn("Valeur invalide pour le paramètre {} du job {} : {}", code, jobInstance.getCode(), value);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Totaux de facturation accumulés par les threads de facturation, publiés en fin de run.
     */
    private static final class InvoicingTotals {

        /**
         * The three amounts are reassigned only while holding this object's lock, in add and
         * publish.
         */
        private BigDecimal amountTax = BigDecimal.ZERO;

        private BigDecimal amountWithoutTax = BigDecimal.ZERO;

        private BigDecimal amountWithTax = BigDecimal.ZERO;

        void add(List<Invoice> invoices, JobExecutionResultImpl jobExecutionResult) {
            int nbInvoices = invoices.size();

            jobExecutionResult.addNbItemsToProcess(nbInvoices);
            jobExecutionResult.addNbItemsCorrectlyProcessed(nbInvoices);
            // The invoice count is incremented under the result object's monitor.
            synchronized (jobExecutionResult) {
                jobExecutionResult.incrementInvoiceNumber(nbInvoices);
            }

            // BigDecimal is immutable, so each sum is replaced; a null amount counts as zero.
            synchronized (this) {
                for (Invoice invoice : invoices) {
                    amountTax = amountTax.add(nullToZero(invoice.getAmountTax()));
                    amountWithoutTax = amountWithoutTax.add(nullToZero(invoice.getAmountWithoutTax()));
                    amountWithTax = amountWithTax.add(nullToZero(invoice.getAmountWithTax()));
                }
            }
        }

        /**
         * Synchronized so the sums read match the last completed add.
         */
        synchronized void publish() {
            InvoicingJobV2Bean.addNewAmounts(amountTax, amountWithoutTax, amountWithTax);
        }

        private static BigDecimal nullToZero(BigDecimal value) {
            return value != null ? value : BigDecimal.ZERO;
        }
    }
}
