package org.cyberix.repository;

import eec.epi.constant.enums.factu.CustomFieldsInvoice;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.service.Period;

@Stateless
public class InvoiceRepository extends EpiExtendedRepository<Invoice> {

    /**
     * An Instant cannot be formatted with a year-month pattern without a zone, hence withZone.
     * This uses the same system zone as getInvoicesByPreviousPeriod.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM")
            .withZone(ZoneId.systemDefault());

    // Filtre d'éligibilité à l'export : CF EXPORT_FACTU absent.
    private static final String PENDING_EXPORT_FILTER =
            "jsonb_extract_path_text(i.cfValues, '"
            + CustomFieldsInvoice.EXPORT_FACTU.getCode()
            + "') is null";

    /**
     * Retrieves historical invoices for a given billing account and reference invoice.
     * This method selects the appropriate query based on the historical `period` type:
     * - M1: Last invoice outside the given billing run.
     * - M2: Two most recent invoices outside the given billing run.
     * - PREVIOUS_YEAR: Invoice(s) corresponding to the same period in the previous year.
     * - Other types: Combination of M1, M2, and the PREVIOUS_YEAR invoice.
     *
     * @param period           Type of historical requested (M1, M2, PREVIOUS_YEAR, ...).
     * @param invoiceDate      Reference invoice date used to compute the period.
     * @param billingAccountId Identifier of the billing account concerned.
     * @param billingRunId     Identifier of the billing run whose invoices are excluded.
     * @return List of found invoices, ordered as needed for historical calculation.
     */
    public List<Invoice> getInvoicesByPeriod(Period period, Date invoiceDate, Long billingAccountId, Long billingRunId) {
        Period.PeriodResult periodResult = period.getPeriod(invoiceDate);
        return switch (period) {
            // M1 : Returns the last invoice, ordered by invoiceDate DESC, id DESC.
            case M1 -> {
                yield getLastInvoices(billingAccountId, billingRunId, 1);
            }
            // M2 : Returns the two most recent invoices.
            case M2 -> {
                yield getLastInvoices(billingAccountId, billingRunId, 2);
            }
            // PREVIOUS_YEAR : Returns the invoice(s) for the corresponding period in the previous year.
            case PREVIOUS_YEAR -> {
                yield getPreviousYearInvoices(billingAccountId, periodResult);
            }
            // Other periods : Returns a list containing:
            // - The last two invoices (M1, M2)
            // - The invoice for the same period in the previous year (if not already present).
            default -> {
                yield combineM1M2PreviousYear(billingAccountId, billingRunId, periodResult);
            }
        };
    }

    /**
     * Retrieves the last 'limit' invoices of a given billing account, excluding those of the given billing run.
     * The invoices are ordered by invoiceDate DESC, id DESC.
     *
     * @param billingAccountId Identifier of the billing account concerned.
     * @param billingRunId     Identifier of the billing run for which we want to exclude the invoices.
     * @param limit            Maximum number of invoices to return.
     * @return List of invoices found.
     */
    private List<Invoice> getLastInvoices(Long billingAccountId, Long billingRunId, int limit) {
        // Only 'COM' invoices of the account, minus those of the given billing run. The path
        // inv.billingRun.id joins on billingRun, and null never satisfies <>, so invoices without
        // a billing run are also left out. Sorting on id DESC makes the cut at limit fixed when
        // invoices share a date.
        return getEntityManager().createQuery(
                        "SELECT inv " +
                            "FROM Invoice inv " +
                            "WHERE inv.billingAccount.id = :billingAccountId " +
                            " AND inv.invoiceType.code = 'COM' " +
                            // et on exclut les factures rattachées au billingRun courant
                            " AND inv.billingRun.id <> :billingRunId " +
                            "ORDER BY inv.invoiceDate DESC, inv.id DESC")
                .setMaxResults(limit)
                .setParameter("billingAccountId", billingAccountId)
                .setParameter("billingRunId", billingRunId)
                .getResultList();
    }

    /**
     * Retrieves the invoice for the same calendar period in the previous year.
     * Only the first matching invoice is returned.
     *
     * @param billingAccountId Identifier of the billing account.
     * @param periodResult     Result object containing the previous year date.
     * @return List containing at most one invoice from the same period in the previous year.
     */
    private List<Invoice> getPreviousYearInvoices(Long billingAccountId, Period.PeriodResult periodResult) {

        // The previous-year date becomes a "yyyy-MM" string compared with TO_CHAR of invoiceDate.
        // A previous-year date in March gives "YYYY-03" and matches any invoice of that month. The
        // current billing run is not excluded here.
        String prevYearMonth = DATE_FORMAT.format(periodResult.getPreviousYear().toInstant());

        // There is no ORDER BY, so when several invoices fall in that month, the one kept by
        // setMaxResults(1) is not fixed by an ordering.
        return getEntityManager().createQuery(
                        "SELECT inv " +
                                "FROM Invoice inv " +
                                "WHERE inv.billingAccount.id = :billingAccountId " +
                                "AND inv.invoiceType.code = 'COM' " +
                            "AND FUNCTION('TO_CHAR', inv.invoiceDate, 'YYYY-MM') = :previousPeriod", Invoice.class)
                .setParameter("billingAccountId", billingAccountId)
                .setParameter("previousPeriod", prevYearMonth)
                .setMaxResults(1)
                .getResultList();
    }

    /**
     * Combines the two most recent invoices with the invoice from the same period in the previous year.
     * Ensures no duplicates in the final result.
     *
     * @param billingAccountId Identifier of the billing account.
     * @param billingRunId     Identifier of the billing run for which we want to exclude the invoices.
     * @param periodResult     Result object containing period details (current, previous, prior M2).
     * @return List of invoices, containing no duplicates.
     */
    private List<Invoice> combineM1M2PreviousYear(Long billingAccountId, Long billingRunId,
                                                 Period.PeriodResult periodResult) {

        // The two most recent invoices (M1, M2)
        List<Invoice> lastTwo = getLastInvoices(billingAccountId, billingRunId, 2);
        // The invoice from the same period in the previous year
        List<Invoice> previousYear = getPreviousYearInvoices(billingAccountId, periodResult);

        // Merge the two lists, avoiding any duplicates.
        List<Invoice> combined = new ArrayList<>(lastTwo);
        // contains relies on Invoice.equals. Within one persistence context, a row loaded twice is
        // the same instance. The result is M1, M2, then the previous-year invoice if it is new, at
        // most three entries.
        previousYear.stream()
                .filter(inv -> !combined.contains(inv))
                .forEach(combined::add);

        return combined;
    }

    /**
     * Identifie les factures eligibles a l'export.
     * Critere : CF EXPORT_FACTU absent.
     *
     * @return les factures non encore exportees.
     */
    public List<Invoice> findInvoicesToExport() {
        // All export queries append PENDING_EXPORT_FILTER so they select the same set. This one
        // loads every eligible entity in one list with no bound.
        return getEntityManager()
                .createQuery("select i from Invoice i where " + PENDING_EXPORT_FILTER, Invoice.class)
                .getResultList();
    }

    /**
     * Borne haute du scan : plus grand id de facture eligible.
     *
     * @return l'id max de facture eligible, ou null si aucune facture eligible n'existe.
     */
    public Long findLastPendingExportId() {
        // MAX over no rows returns null. Check for it before passing the value to the long maxId
        // parameters below, since unboxing null throws.
        return getEntityManager()
                .createQuery("select max(i.id) from Invoice i where " + PENDING_EXPORT_FILTER, Long.class)
                .getSingleResult();
    }

    /**
     * Nombre de factures eligibles dont l'id est inferieur ou egal a maxId,
     * compte SANS charger les entites.
     */
    public long countPendingExport(long maxId) {
        // Pass the maxId from findLastPendingExportId so the count and the id paging cover the
        // same fixed upper bound. Invoices that become eligible later with higher ids stay out of
        // this pass.
        return getEntityManager()
                .createQuery("select count(i) from Invoice i where " + PENDING_EXPORT_FILTER + " and i.id <= :maxId",
                        Long.class)
                .setParameter("maxId", maxId)
                .getSingleResult();
    }

    /**
     * Itere UNIQUEMENT les ids (projection) des factures eligibles dont l'id est
     * compris dans ]afterId, maxId], par ordre croissant d'id, borne a {@code limit} resultats.
     *
     * @param afterId curseur : renvoie uniquement des ids strictement superieurs.
     * @param maxId   borne haute incluse.
     * @param limit   taille de page.
     * @return les ids eligibles suivants, par ordre croissant.
     */
    public List<Long> findPendingExportIds(long afterId, long maxId, int limit) {
        // Keyset paging: pass the last id of the previous page as afterId, and start below the
        // smallest id. With limit 100, if the first page ends at id 412, the next call uses
        // afterId 412. The filter is re-evaluated on every page, so invoices exported in between
        // drop out without shifting later pages.
        return getEntityManager().createQuery(
                        "select i.id from Invoice i where " + PENDING_EXPORT_FILTER
                                + " and i.id > :afterId and i.id <= :maxId order by i.id", Long.class)
                .setParameter("afterId", afterId)
                .setParameter("maxId", maxId)
                .setMaxResults(limit)
                .getResultList();
    }


    public List<Invoice> getInvoicesByPreviousPeriod(Date invoiceDate, Long billingAccountId, int monthsBack) {
        // Calcul de la plage de périodes à partir de la date de facture (billing run)
        LocalDate currentInvoiceDate = invoiceDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Only the month matters. For an invoice date in mid-May with monthsBack 3, start is the
        // first of February and end the first of April. The query then keeps 'COM' invoices dated
        // February to April, excluding the current month. "yyyy-MM" strings sort chronologically,
        // so BETWEEN also works across a year change. A monthsBack of 0 or less puts start after
        // end, and nothing matches.
        LocalDate start = currentInvoiceDate.minusMonths(monthsBack).withDayOfMonth(1);
        LocalDate end = currentInvoiceDate.minusMonths(1).withDayOfMonth(1);

        // Format pour comparaison avec TO_CHAR
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
        String startPeriod = formatter.format(Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        String endPeriod = formatter.format(Date.from(end.atStartOfDay(ZoneId.systemDefault()).toInstant()));

        return getEntityManager().createQuery(
                        "SELECT inv FROM Invoice inv " +
                                "WHERE inv.billingAccount.id = :billingAccountId " +
                                "AND inv.invoiceType.code = 'COM' " +
                                "AND FUNCTION('TO_CHAR', inv.invoiceDate, 'YYYY-MM') BETWEEN :startPeriod AND :endPeriod " +
                                "ORDER BY inv.invoiceDate ASC, inv.id ASC", Invoice.class)
                .setParameter("billingAccountId", billingAccountId)
                .setParameter("startPeriod", startPeriod)
                .setParameter("endPeriod", endPeriod)
                .getResultList();
    }
}
