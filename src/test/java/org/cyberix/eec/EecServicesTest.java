/*
 * Exercises electricity-core services by calling the injected beans directly inside the container,
 * not through REST. Each test builds its own rows through the SQL helpers of EecTest, keyed on a
 * fresh uid() so that tests never share data. It then calls one service method and checks the
 * result either in the returned object or by reading the tables back. The cases covered are meter
 * import with validation and update, the BT invoice export line, account operations filtered by
 * customer account, invoice validation changing reading status, and the estimated consumption.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.dto.compteur.CompteurDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.AccountOperationRepository;
import org.cyberix.service.EpiCompteurService;
import org.cyberix.service.EpiReleveService;
import org.cyberix.service.FactuService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.junit.jupiter.api.Test;

/** Operations of the electricity core with no REST caller, run in the container. */
class EecServicesTest extends EecTest {

    @Inject
    private EpiCompteurService epiCompteurService;
    @Inject
    private FactuService factuService;
    @Inject
    private AccountOperationRepository accountOperationRepository;
    @Inject
    private InvoiceService invoiceService;
    @Inject
    private EpiReleveService epiReleveService;

    /**
     * Only the number, gamme and wheel count vary. Every meter gets one dial, two wires, a reading
     * coefficient of 1 and class 2, which are the same values the SQL compteur helper stores.
     */
    private static CompteurDto compteur(String num, String gamme, int roues) {
        CompteurDto dto = new CompteurDto();
        dto.setNumCompteur(num);
        dto.setNbCadrans(1);
        dto.setNbRoues(roues);
        dto.setNbFils(2);
        dto.setCoefficientLecture(1);
        dto.setGamme(gamme);
        dto.setClasse(2f);
        return dto;
    }

    @Test
    void importsMetersAndRecordsTheInvalidOnes() throws Exception {
        String u = uid();

        // The first meter uses gamme "010/060" and is the only one expected back. The second uses
        // "10-60" and is expected only among the recorded errors, with a message starting with
        // "gamme".
        List<CompteurDto> imported = epiCompteurService.importCompteurList(List.of(compteur("C" + u, "010/060", 5), compteur("C" + u + "X", "10-60", 5)));
        assertEquals(1, imported.size());
        assertTrue(epiCompteurService.getAllCompteurErrors().stream()
                .anyMatch(e -> ("C" + u + "X").equals(e.getNumCompteur()) && e.getError().startsWith("gamme")));

        // Same number again: the meter is updated, not duplicated.
        epiCompteurService.importCompteurList(List.of(compteur("C" + u, "010/060", 6)));
        // The row is read with SQL, not through the service, so the check sees the stored state.
        // Exactly one row with nb_roues 6 shows that the second import updated the meter instead
        // of adding a new one.
        List<Map<String, Object>> rows = sql("select nb_roues from ct_compteur where num_compteur = ?", "C" + u);
        assertEquals(1, rows.size());
        assertEquals(6, rows.get(0).get("nb_roues"));
    }

    /** An invoice of subscription u with one line per "article code;quantity;unit price" (no price: none); returns its id. */
    private static long invoice(String u, String status, String... lines) throws Exception {
        // Each call adds a tax coded "TAX" + u at 11 %, which is why amount_with_tax below
        // multiplies by 1.11. It also adds a PROD_SERVICES service instance on subscription u. The
        // lines take the service instance with the highest id, which is this one as long as
        // nothing else inserts in between.
        sql("insert into billing_tax(id, code, tax_percentage, disabled) values (nextval('billing_tax_seq'), ?, 11, false)", "TAX" + u);
        sql("insert into billing_service_instance(id, code, disabled, subscription_id) select nextval('billing_service_instance_seq'), 'PROD_SERVICES', false, id"
                + " from billing_subscription where code = ?", u);
        // The id is reserved from the sequence first so that the invoice lines can point to it and
        // the method can return it.
        long invoice = next("billing_invoice_seq");
        // The billing account is taken from the subscription's user account. The invoice date
        // 2024-03-01 is the one the export test expects back as "01/03/2024". That test finds the
        // export line by numero_facture equal to u as an integer, so the "00" prefix of the number
        // is expected to drop there.
        sql("insert into billing_invoice(id, status, invoice_number, invoice_date, due_date, detailed_invoice, billing_account_id, subscription_id)"
                + " select ?, ?, ?, ?, ?, false, ua.billing_account_id, s.id from billing_subscription s join billing_user_account ua on ua.id = s.user_account_id"
                + " where s.code = ?", invoice, status, "00" + u, day("2024-03-01"), day("2024-03-15"), u);
        for (String line : lines) {
            // Each line is split into parts[0] for the article code, parts[1] for the quantity and
            // an optional parts[2] for the unit price.
            String[] parts = line.split(";");
            // Every line gets its own accounting article carrying the given code.
            long article = next("billing_accounting_article_seq");
            sql("insert into billing_accounting_article(id, code, disabled) values (?, ?, false)", article, parts[0]);
            // Example: "AR_BT_DUPLICATA;1;500" gives price 500, amount 500 and 555 with tax.
            // "AR_BT_DOM_PRIME_FIXE;1" leaves price, amount and amount with tax null.
            BigDecimal price = parts.length > 2 ? new BigDecimal(parts[2]) : null;
            BigDecimal amount = price == null ? null : new BigDecimal(parts[1]).multiply(price);
            sql("insert into billing_invoice_line(id, invoice_id, status, subscription_id, accounting_article_id, tax_id, service_instance_id, quantity,"
                    + " unit_price, amount_without_tax, amount_with_tax) values (nextval('billing_invoice_line_seq'), ?, 'BILLED',"
                    + " (select id from billing_subscription where code = ?), ?, (select id from billing_tax where code = ?),"
                    + " (select max(id) from billing_service_instance), ?, ?, ?, ?)", invoice, u, article, "TAX" + u, new BigDecimal(parts[1]), price,
                    amount, amount == null ? null : amount.multiply(new BigDecimal("1.11")));
        }
        return invoice;
    }

    @Test
    void theFactuExportPutsEachFeeInItsOwnColumns() throws Exception {
        String u = uid();
        // The exploitation, the BT offer and then the subscription are created in this order,
        // because each later insert looks up the earlier rows by code.
        exploitation("E" + u);
        offer("OFFRE_BT_" + u, "BT");
        subscription(u, "OFFRE_BT_" + u, "P" + u, "2024-01-01");
        long invoice = invoice(u, "VALIDATED", "AR_BT_DUPLICATA;1;500", "AR_BT_PENALITE_RETARD_PAIEMENT;1;1200",
                "AR_BT_DOM_PRIME_FIXE;1");

        // The whole export runs in this call, and the assertions only read what it wrote to
        // ct_factu_bt and to the invoice.
        factuService.createFactuLineFromInvoice(invoice, null);

        // numero_police is expected to equal u, which is also the subscription code.
        Map<String, Object> line = one("select qte_frais_duplicata, montant_frais_duplicata_ht, montant_frais_penalite_retard_paiement_ht,"
                + " qte_frais_depannage_injus, pu_prime_fixe, numero_police, date_facture from ct_factu_bt where numero_facture = ?", Integer.valueOf(u));
        // compareTo is used because BigDecimal.equals also compares scale, so 500 and 500.00 would
        // count as different.
        assertEquals(0, new BigDecimal("1").compareTo((BigDecimal) line.get("qte_frais_duplicata")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) line.get("montant_frais_duplicata_ht")));
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) line.get("montant_frais_penalite_retard_paiement_ht")));
        // No depannage line exists on the invoice, so that column is expected to be zero rather
        // than null.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) line.get("qte_frais_depannage_injus")));
        // A line without a unit price does not take the price of the line before it.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) line.get("pu_prime_fixe")));
        assertEquals(Integer.valueOf(u), line.get("numero_police"));
        // The export writes the invoice date as dd/MM/yyyy text.
        assertEquals("01/03/2024", line.get("date_facture"));
        // cf_values is cast to text so the test can check that the cf_i_export_factu key was set
        // on the invoice after the export.
        assertTrue(one("select cast(cf_values as text) cf from billing_invoice where id = ?", invoice).get("cf").toString().contains("cf_i_export_factu"));
    }

    @Test
    void recordedInvoicesOfASubscriptionAreThoseOfTheGivenCustomerAccount() throws Exception {
        String u = uid();
        // Two subscriptions, u and u + "9", each get their own customer account of the same code,
        // but only u carries the invoice.
        offer("OFFRE_BT_" + u, "BT");
        subscription(u, "OFFRE_BT_" + u, "P" + u, "2024-01-01");
        subscription(u + "9", "OFFRE_BT_" + u, "P" + u + "9", "2024-01-01");
        long invoice = invoice(u, "VALIDATED", "AR_BT_DOM_EA;100;0.3");
        Number subscriptionId = (Number) one("select id from billing_subscription where code = ?", u).get("id");
        // Both customer accounts get an open ('O') operation on the same invoice, so only the
        // customer-account filter can tell the two apart.
        for (String customerAccount : List.of(u, u + "9")) {
            sql("insert into account_operation(id, transaction_type, disabled, matching_status, invoice_id, customer_account_id)"
                    + " values (nextval('account_operation_seq'), 'I', false, 'O', ?, (select id from ar_customer_account where code = ?))", invoice, customerAccount);
        }
        Number customerAccountId = (Number) one("select id from ar_customer_account where code = ?", u).get("id");

        // The query is filtered by u's subscription, u's customer account and status O. The
        // operation of account u + "9" must be left out.
        var recorded = accountOperationRepository.getAccountOperationsBy(subscriptionId.longValue(), customerAccountId.longValue(), List.of(MatchingStatusEnum.O));

        assertEquals(1, recorded.size());
        assertEquals(customerAccountId.longValue(), recorded.get(0).getCustomerAccount().getId());
    }

    @Test
    void validatingAnInvoiceMarksTheReadingsOfItsConsumptionsCalculated() throws Exception {
        String u = uid();
        exploitation("E" + u);
        offer("OFFRE_BT_" + u, "BT");
        // The PDS must exist before the readings are posted, and it refers to exploitation "E" +
        // u.
        pds("P" + u, "E" + u, "2024-01-01");
        subscription(u, "OFFRE_BT_" + u, "P" + u, "2024-01-01");
        compteur("C" + u);
        // Two real readings of meter C + u with BASE indexes 1000 and 1300 are posted through
        // REST, and they are later found by their idOrigine.
        http("POST", "/extended/releves", "[" + releve("C" + u, "2024-01-01 08:00:00", "RA" + u, "AUTORLV", "P" + u, "BASE=1000") + ","
                + releve("C" + u, "2024-02-01 08:00:00", "RB" + u, "AUTORLV", "P" + u, "BASE=1300") + "]");
        long conso = next("ct_conso_seq");
        // The consumption of 300 equals the difference between the two indexes. Its previous and
        // current measures are looked up through the readings' idOrigine.
        sql("insert into ct_conso(id, quantite, type_conso, statut, estime, prev_mesure_id, current_mesure_id) values (?, 300, 'ENERGIE_ACTIVE', 'VALORISEE', false,"
                + " (select m.id from ct_mesure m join ct_releve r on r.id = m.releve_id where r.id_origine = ?),"
                + " (select m.id from ct_mesure m join ct_releve r on r.id = m.releve_id where r.id_origine = ?))", conso, "RA" + u, "RB" + u);
        // The EDR links the draft invoice to this consumption through origin_record; no reading id
        // is given.
        long invoiceId = invoicedEdr(u, null, conso, "DRAFT");

        // The status is changed through the service, not with SQL, so that whatever the service
        // runs on update takes effect.
        Invoice invoice = invoiceService.findById(invoiceId);
        invoice.setStatus(InvoiceStatusEnum.VALIDATED);
        invoiceService.update(invoice);

        List<Map<String, Object>> statuts = sql("select statut from ct_releve where id_origine in (?, ?)", "RA" + u, "RB" + u);
        assertEquals(2, statuts.size());
        assertTrue(statuts.stream().allMatch(s -> "CALCULE".equals(s.get("statut"))));
        assertNull(one("select id from ct_releve where id_origine = ? and statut <> 'CALCULE'", "RB" + u));
    }

    @Test
    void anEstimateStartsFromTheOverriddenIndex() throws Exception {
        // These objects are only built in memory and never stored. Coefficient 1 keeps the indexes
        // equal to the raw values.
        Compteur compteur = new Compteur();
        compteur.setCoefficientLecture(1);
        Releve releve = new Releve();
        releve.setCompteur(compteur);
        Mesure last = new Mesure();
        last.setNatureMesure(NatureMesure.EA);
        last.setMesure(1200);
        last.setSurcharge(1250);
        last.setReleve(releve);

        // 10 a day over 10 days: 100 on top of the effective (overridden) index 1250.
        Conso conso = epiReleveService.generateEstimatedConso(last, BigDecimal.TEN, day("2024-02-01"), day("2024-02-11"), BigDecimal.ONE);

        assertEquals(0, BigDecimal.valueOf(100).compareTo(conso.getQuantite()));
        assertTrue(conso.isEstime());
    }
}
