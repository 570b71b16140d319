/*
 * Runs JPA queries on invoice lines: counts by invoice, billing run and article codes; selection
 * by label patterns; lookup back from EDR origin records; counts of invoiced lines for a
 * subscription and article; and the validity span of an invoice's EA-coded lines. Each method
 * builds its own JPQL or Criteria query on the inherited entity manager, and no method keeps state
 * between calls.
 */
package org.cyberix.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;

@Stateless
public class InvoiceLineRepository extends EpiExtendedRepository<InvoiceLine> {

    /**
     * Counts one invoice's lines for one billing run whose accounting article code is in the list
     * bound to :articleCodes.
     */
    private static final String RT_COUNT_BY_INVOICE_BILLING_RUN_AND_CHARGES_QUERY =
            "SELECT COUNT(il.id) " +
                    "FROM InvoiceLine il " +
                    " WHERE il.invoice.id = :invoiceId " +
                    " AND il.billingRun.id = :billingRunId" +
                    " AND il.accountingArticle.code IN (:articleCodes)";

    public InvoiceLineRepository() {
        super();
    }

    /**
     * Binds the three parameters by name and wraps the count in an Optional. A NoResultException
     * is logged and becomes an empty Optional; any other exception propagates.
     */
    public Optional<Long> getInvoiceLinesCountBy(Long invoiceId, Long billingRunId, List<String> articleCodes) {
        try {
            return Optional.of((Long) getEntityManager()
                    .createQuery(RT_COUNT_BY_INVOICE_BILLING_RUN_AND_CHARGES_QUERY)
                    .setParameter("invoiceId", invoiceId)
                    .setParameter("billingRunId", billingRunId)
                    .setParameter("articleCodes", articleCodes)
                    .getSingleResult());
        } catch (NoResultException exception) {
            log.error("Erreur lors de l'exécution de la requête : {}", exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns lines of one invoice whose label matches at least one LIKE pattern, so callers put
     * the wildcards in the patterns. For example, ["%ABO%", null] yields only label LIKE '%ABO%'.
     * A null or empty list returns an empty list without querying.
     */
    public List<InvoiceLine> findInvoiceLinesBy(Long invoiceId, List<String> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return Collections.emptyList();
        }

        CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<InvoiceLine> query = criteriaBuilder.createQuery(InvoiceLine.class);
        Root<InvoiceLine> root = query.from(InvoiceLine.class);

        Predicate invoicePredicate = criteriaBuilder.equal(root.get("invoice").get("id"), invoiceId);

        // Match the line label against any of the given patterns
        List<Predicate> labelPredicates = patterns.stream()
                .filter(Objects::nonNull)
                .map(pattern -> criteriaBuilder.like(root.get("label"), pattern))
                .collect(Collectors.toList());

        // Reached when every pattern was null, so no query runs.
        if (labelPredicates.isEmpty()) {
            return Collections.emptyList();
        }

        Predicate labelPredicate = criteriaBuilder.or(
                labelPredicates.toArray(new Predicate[0])
        );

        query.select(root).where(
                criteriaBuilder.and(
                        invoicePredicate,
                        labelPredicate
                )
        );

        return getEntityManager().createQuery(query).getResultList();
    }

    /**
     * Récupère les lignes de facture associées aux consommations estimées (originRecord) en passant par RatedTransaction et WalletOperation.
     *
     * @param consoIds Liste des IDs de consommations estimées (originRecord dans EDR)
     * @return Liste des InvoiceLine qui ont pour edr.originRecord les IDs donnés
     */
    public List<InvoiceLine> findInvoiceLinesByConsos(List<Long> consoIds) {
        // A null or empty id list returns a new mutable list before any query runs.
        if (consoIds == null || consoIds.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            // Joins invoice line to rated transaction, then wallet operation, then EDR, and
            // compares originRecord cast to long with the ids. DISTINCT keeps a line once when
            // several rated transactions or wallet operations lead back to it.
            String jpql = "SELECT DISTINCT il " +
                    "FROM InvoiceLine il " +
                    "JOIN RatedTransaction rt ON rt.invoiceLine.id = il.id " +
                    "JOIN WalletOperation wo ON wo.ratedTransaction.id = rt.id " +
                    "JOIN EDR edr ON wo.edr.id = edr.id " +
                    "WHERE CAST(edr.originRecord AS long) IN :consoIds";

            TypedQuery<InvoiceLine> query = getEntityManager().createQuery(jpql, InvoiceLine.class);
            query.setParameter("consoIds", consoIds);

            return query.getResultList();

        } catch (NoResultException e) {
            log.debug("Aucune ligne de facture trouvée pour les consommations estimées");
            return new ArrayList<>();
        } catch (Exception e) {
            log.error("Erreur lors de la recherche des lignes de facture pour les consommations estimées", e);
            return new ArrayList<>();
        }
    }



    /**
     * Compte les lignes de facture facturées par subscription et code article, filtrées par billing account
     * (optionnel) et en excluant une facture spécifique (optionnel)
     */
    public long countBySubscriptionAndLabelPattern(Long subscriptionId, String articleCode, Long currentInvoiceId, Long billingAccountId) {
        // Counts the subscription's lines with the given article code that are attached to an
        // invoice. Each optional argument left null adds no condition. For example, with
        // currentInvoiceId 10 and billingAccountId null, lines on invoice 10 are excluded and
        // lines of every billing account are counted.
        CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = criteriaBuilder.createQuery(Long.class);
        Root<InvoiceLine> root = query.from(InvoiceLine.class);

        Predicate subscriptionPredicate = criteriaBuilder.equal(root.get("subscription").get("id"), subscriptionId);
        Predicate articlePredicate = criteriaBuilder.equal(root.get("accountingArticle").get("code"), articleCode);
        Predicate invoicedPredicate = criteriaBuilder.isNotNull(root.get("invoice"));
        Predicate predicate = criteriaBuilder.and(subscriptionPredicate, articlePredicate, invoicedPredicate);
        if (currentInvoiceId != null) {
            Predicate excludePredicate = criteriaBuilder.notEqual(root.get("invoice").get("id"), currentInvoiceId);
            predicate = criteriaBuilder.and(predicate, excludePredicate);
        }
        if (billingAccountId != null) {
            Predicate excludePredicate = criteriaBuilder.equal(root.get("billingAccount").get("id"), billingAccountId);
            predicate = criteriaBuilder.and(predicate, excludePredicate);
        }

        query.select(criteriaBuilder.count(root)).where(predicate);

       return getEntityManager().createQuery(query).getSingleResult();
    }

    /**
     * Takes the latest validity end among the invoice's lines that have both bounds set and whose
     * article code either ends in _EA (but does not match %COUT_EA) or contains _EA_. The '!'
     * escape makes the underscore literal, so ELEC_EA and ELEC_EA_HP qualify. MAX over no rows
     * gives null, which falls back to the invoice date.
     */
    public Date getMaxValidityDateForEA(Invoice invoice) {
        final String INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY =
                "SELECT MAX(il.validity.to) " +
                        "FROM InvoiceLine il " +
                        " WHERE il.invoice.id = :invoiceId " +
                        "AND il.validity.from IS NOT NULL " +
                        "AND il.validity.to IS NOT NULL " +
                        "AND ((il.accountingArticle.code like '%!_EA' ESCAPE '!' AND il.accountingArticle.code not like '%COUT_EA') " +
                        "OR il.accountingArticle.code like '%!_EA!_%' ESCAPE '!') ";

        Date result = (Date) getEntityManager()
                .createQuery(INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY)
                .setParameter("invoiceId", invoice.getId())
                .getSingleResult();
        return result == null ? invoice.getInvoiceDate() : result;
    }

    /**
     * Uses the same filter as the maximum query but returns the earliest validity start, with the
     * same fallback to the invoice date.
     */
    public Date getMinValidityDateForEA(Invoice invoice) {
        final String INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY =
                "SELECT MIN(il.validity.from) " +
                        "FROM InvoiceLine il " +
                        " WHERE il.invoice.id = :invoiceId " +
                        "AND il.validity.from IS NOT NULL " +
                        "AND il.validity.to IS NOT NULL " +
                        "AND ((il.accountingArticle.code like '%!_EA' ESCAPE '!' AND il.accountingArticle.code not like '%COUT_EA') " +
                        "OR il.accountingArticle.code like '%!_EA!_%' ESCAPE '!') ";

        Date result = (Date) getEntityManager()
                .createQuery(INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY)
                .setParameter("invoiceId", invoice.getId())
                .getSingleResult();
        return result == null ? invoice.getInvoiceDate() : result;
    }
}
