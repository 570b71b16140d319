/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.BillingRunExtensionService;
import org.cyberix.service.job.Job;

/**
 * Invoice lines of a billing run (the run billingRunId, else every NEW run): the OPEN rated transactions of
 * the run's cycle used up to its last transaction date become OPEN invoice lines, one per subscription,
 * charge and month of use, with the accounting article mapped to the charge (and offer); the run becomes
 * INVOICE_LINES_CREATED. One transaction per subscription.
 */
@Stateless
public class InvoiceLinesJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Inject
    private BillingRunExtensionService billingRunExtensionService;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        for (BillingRun run : BillingRuns.toProcess(em, jobInstance, BillingRunStatusEnum.NEW)) {
            List<Long> subscriptionIds = em.createQuery("select distinct rt.subscription.id from RatedTransaction rt where rt.status = :status"
                + " and rt.invoiceLine is null and rt.subscription.billingCycle = :cycle and rt.usageDate <= :last", Long.class)
                .setParameter("status", RatedTransactionStatusEnum.OPEN).setParameter("cycle", run.getBillingCycle())
                .setParameter("last", run.getLastTransactionDate()).getResultList();
            result.addNbItemsToProcess(subscriptionIds.size());
            iteratorBasedJobProcessing.processItems(result, new SynchronizedIterator<>(subscriptionIds), (Long id, JobExecutionResultImpl r) -> {
                createLines(em.find(BillingRun.class, run.getId()), em.find(Subscription.class, id));
                r.registerSucces();
            }, null, null, 1, 0, true, true);
            billingRunExtensionService.updateBillingRun(run.getId(), null, subscriptionIds.size(), BillingRunStatusEnum.INVOICE_LINES_CREATED, new Date());
        }
        return result;
    }

    private void createLines(BillingRun run, Subscription subscription) {
        List<RatedTransaction> rts = em.createQuery("select rt from RatedTransaction rt where rt.status = :status and rt.invoiceLine is null"
            + " and rt.subscription = :subscription and rt.usageDate <= :last order by rt.usageDate, rt.id", RatedTransaction.class)
            .setParameter("status", RatedTransactionStatusEnum.OPEN).setParameter("subscription", subscription)
            .setParameter("last", run.getLastTransactionDate()).getResultList();
        Map<String, List<RatedTransaction>> groups = new LinkedHashMap<>();
        for (RatedTransaction rt : rts) {
            String month = rt.getUsageDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1).toString();
            groups.computeIfAbsent(rt.getChargeInstance().getId() + "/" + month, key -> new ArrayList<>()).add(rt);
        }
        for (List<RatedTransaction> group : groups.values()) {
            RatedTransaction first = group.get(0);
            InvoiceLine line = new InvoiceLine();
            line.setBillingRun(run);
            line.setSubscription(subscription);
            line.setUserAccount(subscription.getUserAccount());
            line.setBillingAccount(subscription.getUserAccount().getBillingAccount());
            line.setSeller(subscription.getSeller());
            line.setOfferTemplate(subscription.getOffer());
            line.setServiceInstance(first.getServiceInstance());
            AccountingArticle article = article(first, subscription);
            line.setAccountingArticle(article);
            line.setLabel(article != null && article.getDescription() != null ? article.getDescription() : first.getDescription());
            line.setTax(first.getTax());
            line.setTaxRate(first.getTax() == null ? null : first.getTax().getPercent());
            line.setQuantity(sum(group, RatedTransaction::getQuantity));
            line.setAmountWithoutTax(sum(group, RatedTransaction::getAmountWithoutTax));
            line.setAmountTax(sum(group, RatedTransaction::getAmountTax));
            line.setAmountWithTax(sum(group, RatedTransaction::getAmountWithTax));
            line.setRawAmount(line.getAmountWithoutTax());
            if (line.getQuantity().signum() != 0) {
                line.setUnitPrice(line.getAmountWithoutTax().divide(line.getQuantity(), 12, RoundingMode.HALF_UP));
            }
            Date from = group.stream().map(rt -> rt.getStartDate() != null ? rt.getStartDate() : rt.getUsageDate()).min(Comparator.naturalOrder()).get();
            Date to = group.stream().map(rt -> rt.getEndDate() != null ? rt.getEndDate() : rt.getUsageDate()).max(Comparator.naturalOrder()).get();
            line.setValidity(new DatePeriod(from, to));
            line.setValueDate(to);
            line.setStatus(InvoiceLineStatusEnum.OPEN);
            em.persist(line);
            group.forEach(rt -> rt.setInvoiceLine(line));
        }
    }

    /** The article mapped to the charge for the subscription's offer, else for any offer. */
    private AccountingArticle article(RatedTransaction rt, Subscription subscription) {
        return em.createQuery("select m.accountingArticle from ArticleMappingLine m where m.chargeTemplate = :charge"
            + " and (m.offerTemplate is null or m.offerTemplate = :offer) order by case when m.offerTemplate is null then 1 else 0 end, m.id", AccountingArticle.class)
            .setParameter("charge", rt.getChargeInstance().getChargeTemplate()).setParameter("offer", subscription.getOffer())
            .setMaxResults(1).getResultList().stream().findFirst().orElse(null);
    }

    private static BigDecimal sum(List<RatedTransaction> rts, Function<RatedTransaction, BigDecimal> amount) {
        return rts.stream().map(amount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
