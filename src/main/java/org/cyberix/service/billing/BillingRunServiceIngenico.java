/*
 * Looks up invoice and billing-run ids for the sending and revenue recognition flow, mostly with
 * PostgreSQL native queries that read status values from the cf_values JSON column. Every id query
 * goes through executeIdQueryAsLongList, which converts the driver's numeric values to Long and
 * returns an empty list when nothing matches. One method instead uses JPQL to return whole
 * BillingRun entities that have no custom field values.
 */
package org.cyberix.service.billing;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class BillingRunServiceIngenico extends PersistenceService<BillingRun> {

    /**
     * Selects validated invoices of validated runs where the run SEND_STATUS is TO_SEND or
     * PARTIAL, the invoice BIZTALK_SEND_STATUS is missing, TO_SEND or ERROR, BIZTALK_DTO_PAYLOAD
     * is missing or empty, and the amount without tax is non-zero. Each status is the text of the
     * 'string' field in the first element of the named JSON array. The doubled backslashes leave
     * \: in the SQL, so the colons of the ::json cast are not read as parameter markers.
     */
    private static final String FIND_BILLING_RUN_IN_STATUS_TO_SEND_PARTIAL_OR_ERROR = "SELECT bbi.id " +
            "FROM billing_billing_run bbr " +
            "JOIN billing_invoice bbi ON bbi.billing_run_id = bbr.id " +
            "WHERE bbr.status = 'VALIDATED' " +
            "AND bbi.status = 'VALIDATED' " +
            "AND bbr.cf_values\\:\\:json -> 'SEND_STATUS' -> 0 ->> 'string' IN ('TO_SEND', 'PARTIAL') " +
            "AND (bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' IS NULL " +
            "OR bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' IN ('TO_SEND', 'ERROR')) " +
            "AND (bbi.cf_values\\:\\:json -> 'BIZTALK_DTO_PAYLOAD' -> 0 ->> 'string' IS NULL " +
            "OR bbi.cf_values\\:\\:json -> 'BIZTALK_DTO_PAYLOAD' -> 0 ->> 'string' ='') " +
            "AND bbi.amount_without_tax != 0 ";


    /**
     * Uses the same filters as the previous query except for the payload test, which keeps only
     * invoices whose BIZTALK_DTO_PAYLOAD text is not null. An empty-string payload therefore
     * matches both queries.
     */
    private static final String FIND_BILLING_RUN_IN_STATUS_TO_SEND_WITH_BIZTALKPAYLOAD_PARTIAL_OR_ERROR = "SELECT bbi.id " +
            "FROM billing_billing_run bbr " +
            "JOIN billing_invoice bbi ON bbi.billing_run_id = bbr.id " +
            "WHERE bbr.status = 'VALIDATED' AND bbi.status = 'VALIDATED' " +
            "AND bbr.cf_values\\:\\:json -> 'SEND_STATUS' -> 0 ->> 'string' IN ('TO_SEND', 'PARTIAL') " +
            "AND (bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' IS NULL OR bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' IN ('TO_SEND', 'ERROR')) " +
            "AND bbi.amount_without_tax != 0 " +
            "AND bbi.cf_values\\:\\:json -> 'BIZTALK_DTO_PAYLOAD' -> 0 ->> 'string' IS NOT NULL ";

    /**
     * Yields the run id once per joined invoice whose BIZTALK_SEND_STATUS is SENT, with no
     * DISTINCT. A run with three such non-zero invoices appears three times, and the invoice
     * status column is not checked.
     */
    private static final String FIND_BILLING_RUN_WITH_ALL_INVOICE_SENT = "SELECT bbr.id " +
            "FROM billing_billing_run bbr " +
            "JOIN billing_invoice bbi ON bbi.billing_run_id = bbr.id " +
            "WHERE bbr.status = 'VALIDATED' " +
            "AND bbr.cf_values\\:\\:json -> 'SEND_STATUS' -> 0 ->> 'string' IN ('TO_SEND', 'PARTIAL') " +
            "AND bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " +
            "AND bbi.amount_without_tax != 0 ";

    /**
     * Takes SENT invoices from any run that have no ing_recognize_revenue row yet, in ascending id
     * order.
     */
    private static final String FIND_INVOICES_ID_WITH_STATUS_SENT_AND_NOT_EXIST_IN_RECOGNIZE_REVENUE = "SELECT bbi.id " +
            "FROM billing_invoice bbi " +
            "WHERE bbi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " +
            "AND NOT EXISTS (SELECT 1 FROM ing_recognize_revenue irr WHERE bbi.id = irr.invoice_id) " +
                "ORDER BY bbi.id ASC";



    public List<Long> findByUnsentInvoices() {
        try {
            return executeIdQueryAsLongList(FIND_BILLING_RUN_IN_STATUS_TO_SEND_PARTIAL_OR_ERROR);

        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns invoice ids for the same runs and statuses as findByUnsentInvoices, but only those
     * that already carry a payload.
     */
    public List<Long> findByUnsentInvoicesWithBiztalkPayload() {
        try {
            return executeIdQueryAsLongList(FIND_BILLING_RUN_IN_STATUS_TO_SEND_WITH_BIZTALKPAYLOAD_PARTIAL_OR_ERROR);
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns an empty list when every run has cfValuesAsJson set.
     */
    public List<BillingRun> findByCfValuesEmpty() {
        return getEntityManager()
                .createQuery("select br from BillingRun br where br.cfValuesAsJson is null", BillingRun.class)
                .getResultList();
    }

    /**
     * Returns run ids, possibly repeated as described for the query.
     */
    public List<Long> findByAllInvoiceSent() {
        try {
            return executeIdQueryAsLongList(FIND_BILLING_RUN_WITH_ALL_INVOICE_SENT);
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    public List<Long> findByStatusSentAndNotExistingInRecognizeRevenue() {
        try {
            return executeIdQueryAsLongList(FIND_INVOICES_ID_WITH_STATUS_SENT_AND_NOT_EXIST_IN_RECOGNIZE_REVENUE);
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Executes a native query returning ids and converts the raw numeric values to a list of Long.
     * Values that are not numbers are skipped.
     *
     * @param sql SQL query returning a single id column
     * @return non-null list of ids
     */
    private List<Long> executeIdQueryAsLongList(String sql) {
        // The driver chooses the Java type of each single-column value, which is why the values
        // are converted below.
        List<?> rawResults = getEntityManager().createNativeQuery(sql).getResultList();
        if (rawResults == null || rawResults.isEmpty()) {
            return Collections.emptyList();
        }

        List<Long> ids = new ArrayList<>(rawResults.size());
        for (Object rawResult : rawResults) {
            // Any Number subtype is narrowed with longValue, so a BigInteger 42 becomes 42L.
            // Non-numeric values, including nulls, are dropped, so the list can be shorter than
            // the raw result.
            if (rawResult instanceof Number) {
                ids.add(((Number) rawResult).longValue());
            }
        }
        return ids;
    }
}
