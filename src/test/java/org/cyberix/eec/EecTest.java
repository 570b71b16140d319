/*
 * Shared fixtures for the container tests. sql, http and REST are inherited, and every helper here
 * builds on them. Each insert finds its parent row by code in a subselect, so helpers must be
 * called parent first: exploitation before pds, offer before subscription, and subscription before
 * invoicedEdr or invoices. uid() provides the codes that keep each test's rows apart, and the JSON
 * helpers parse HTTP answer bodies into lists and maps.
 */
package org.cyberix.eec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyberix.test.ContainerTest;

/**
 * Data of the electricity supplier's tests: reference rows made with SQL (exploitation, offer, account
 * hierarchy, subscription and its access, PDS, meter), unique numeric codes, JSON reading of answers.
 */
abstract class EecTest extends ContainerTest {

    /**
     * The seed is the current millisecond modulo 100,000, times 1000. For example, a clock ending
     * in 12345 starts at 12,345,000. Values stay below 100,000,000, which still fits an int, as
     * the Integer.valueOf(u) calls need. The seed range repeats every 100 seconds.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 100_000 * 1000);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A numeric code unique in the suite. */
    static String uid() {
        // incrementAndGet gives each caller a distinct value, even from parallel threads.
        return String.valueOf(SEQUENCE.incrementAndGet());
    }

    static Timestamp day(String isoDate) {
        // The date must be yyyy-mm-dd, otherwise Timestamp.valueOf throws
        // IllegalArgumentException. It is read as midnight in the JVM's default time zone.
        return Timestamp.valueOf(isoDate + " 00:00:00");
    }

    static <T> T json(String body, TypeReference<T> type) throws Exception {
        return JSON.readValue(body, type);
    }

    static List<Map<String, Object>> jsonList(HttpResponse<String> response) throws Exception {
        // The anonymous TypeReference subclass keeps the generic element type, so Jackson builds
        // maps instead of failing on an erased type.
        return json(response.body(), new TypeReference<List<Map<String, Object>>>() { });
    }

    static Map<String, Object> jsonMap(HttpResponse<String> response) throws Exception {
        return json(response.body(), new TypeReference<Map<String, Object>>() { });
    }

    static Map<String, Object> one(String query, Object... parameters) throws Exception {
        List<Map<String, Object>> rows = sql(query, parameters);
        // If the query returns no rows this gives null, and callers that chain get(...) then throw
        // NullPointerException. Only the first row is kept when there are several.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static void exploitation(String code) throws Exception {
        sql("insert into ct_exploitation(id, code_exploitation, code_exploitation_anael, code_journal, exploitation, taux)"
                + " values (nextval('ct_exploitation_seq'), ?, '01', 'VTE', ?, 0.02)", code, "Exploitation " + code);
    }

    static void offer(String code, String domaineTension) throws Exception {
        // The tension domain is placed into the JSON unescaped. For example, "BT" gives
        // {"cf_domaine_tension":[{"string":"BT"}]}, which is then cast to jsonb.
        sql("insert into cat_offer_template(id, code, disabled, cf_values) values (nextval('cat_offer_template_seq'), ?, false, cast(? as jsonb))",
                code, "{\"cf_domaine_tension\":[{\"string\":\"" + domaineTension + "\"}]}");
    }

    /** Customer, customer account, billing account and user account coded {@code code}; a subscription {@code code} on the offer with an access to the PDS. */
    static long subscription(String code, String offerCode, String idPds, String start) throws Exception {
        // The customer, customer account, billing account and user account all share one code, and
        // each is found by that code when the next is inserted. A code that is already used would
        // make a subselect return several rows and the insert fail.
        sql("insert into crm_customer(id, code, disabled) values (nextval('crm_customer_seq'), ?, false)", code);
        sql("insert into ar_customer_account(id, code, disabled, customer_id) values (nextval('ar_customer_account_seq'), ?, false,"
                + " (select id from crm_customer where code = ?))", code, code);
        sql("insert into billing_billing_account(id, code, disabled, customer_account_id) values (nextval('billing_billing_account_seq'), ?, false,"
                + " (select id from ar_customer_account where code = ?))", code, code);
        sql("insert into billing_user_account(id, code, disabled, billing_account_id) values (nextval('billing_user_account_seq'), ?, false,"
                + " (select id from billing_billing_account where code = ?))", code, code);
        sql("insert into billing_subscription(id, code, disabled, status, subscription_date, offer_id, user_account_id)"
                + " values (nextval('billing_subscription_seq'), ?, false, 'ACTIVE', ?, (select id from cat_offer_template where code = ?),"
                + " (select id from billing_user_account where code = ?))", code, day(start), offerCode, code);
        // acces_user_id holds the PDS id as plain text and is not looked up in ct_pds, so a
        // subscription can be made without a PDS row.
        sql("insert into medina_access(id, acces_user_id, start_date, subscription_id) values (nextval('medina_access_seq'), ?, ?,"
                + " (select id from billing_subscription where code = ?))", idPds, day(start), code);
        return ((Number) one("select id from billing_subscription where code = ?", code).get("id")).longValue();
    }

    /** An active PDS of the exploitation, valid from the start date. */
    static long pds(String idPds, String exploitation, String start) throws Exception {
        // The exploitation is looked up by its code, so it has to be inserted first.
        sql("insert into ct_pds(id, id_pds, exploitation_id, branchement, tableau, statut_pds, debut_validite, type_raccordement, puissance_transformateur,"
                + " transfo_avant_branchement, transformateur_intensite, coef_tan_phi, longueur_conducteur) values (nextval('ct_pds_seq'), ?,"
                + " (select id from ct_exploitation where code_exploitation = ?), 'B1', 'T1', 'ACTIF', ?, 'DEFAUT', 0, false, false, false, 0)",
                idPds, exploitation, day(start));
        return ((Number) one("select id from ct_pds where id_pds = ?", idPds).get("id")).longValue();
    }

    static void compteur(String numCompteur) throws Exception {
        sql("insert into ct_compteur(id, num_compteur, nb_cadrans, nb_roues, nb_fils, coefficient_lecture, gamme, classe)"
                + " values (nextval('ct_compteur_id_seq'), ?, 1, 5, 2, 1, '010/060', 2)", numCompteur);
    }

    /** JSON of one reading with one EA measure per poste given as "POSTE=index". */
    static String releve(String numCompteur, String date, String idOrigine, String origine, String idPds, String... mesures) {
        // Values are concatenated without escaping. For example, "BASE=1000" becomes
        // {"posteHorosaisonnier":"BASE","natureMesure":"EA","mesure":1000,"unite":"KWH"}, with the
        // index left as an unquoted number.
        StringBuilder json = new StringBuilder("{\"numCompteur\":\"" + numCompteur + "\",\"dateReleve\":\"" + date + "\",\"natureReleve\":\"REEL\","
                + "\"idOrigine\":\"" + idOrigine + "\",\"origineReleve\":\"" + origine + "\",\"idPds\":\"" + idPds + "\",\"typeEnergie\":\"BT\",\"donneesMesures\":[");
        for (int i = 0; i < mesures.length; i++) {
            String[] mesure = mesures[i].split("=");
            // A comma is written before every measure except the first.
            json.append(i == 0 ? "" : ",").append("{\"posteHorosaisonnier\":\"").append(mesure[0])
                    .append("\",\"natureMesure\":\"EA\",\"mesure\":").append(mesure[1]).append(",\"unite\":\"KWH\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * An invoice of the subscription's billing account in the given status, with one line whose rated
     * transaction aggregates a wallet operation of an EDR (parameter9 = reading id, originRecord = conso id,
     * either may be null). Returns the invoice id.
     */
    static long invoicedEdr(String subscriptionCode, Long releveId, Long consoId, String invoiceStatus) throws Exception {
        // The chain is invoice, then line, then rated transaction, then EDR, then wallet
        // operation. Each id is reserved before its row is inserted so that the next row can refer
        // to it.
        long invoice = next("billing_invoice_seq");
        sql("insert into billing_invoice(id, status, invoice_number, invoice_date, detailed_invoice, billing_account_id)"
                + " select ?, ?, ?, ?, false, ua.billing_account_id from billing_subscription s join billing_user_account ua on ua.id = s.user_account_id"
                + " where s.code = ?", invoice, invoiceStatus, String.valueOf(invoice), day("2024-03-01"), subscriptionCode);
        long line = next("billing_invoice_line_seq");
        sql("insert into billing_invoice_line(id, invoice_id, status, subscription_id, quantity, amount_without_tax)"
                + " select ?, ?, 'BILLED', id, 100, 10 from billing_subscription where code = ?", line, invoice, subscriptionCode);
        long rt = next("billing_rated_transaction_seq");
        sql("insert into billing_rated_transaction(id, disabled, status, invoice_line_id, invoice_id) values (?, false, 'BILLED', ?, ?)", rt, line, invoice);
        long edr = next("rating_edr_seq");
        // The two ids are stored as text. A null argument leaves its column null.
        sql("insert into rating_edr(id, parameter_9, origin_record) values (?, ?, ?)", edr,
                releveId == null ? null : releveId.toString(), consoId == null ? null : consoId.toString());
        sql("insert into billing_wallet_operation(id, disabled, status, edr_id, rated_transaction_id) values (?, false, 'TREATED', ?, ?)",
                next("billing_wallet_operation_seq"), edr, rt);
        return invoice;
    }

    static long next(String sequence) throws Exception {
        // The regclass cast resolves the sequence by name, so an unknown name makes the database
        // raise an error.
        return ((Number) one("select nextval(cast(? as regclass)) n", sequence).get("n")).longValue();
    }

    /** A DELETE with a JSON body, sent as a POST with X-HTTP-Method-Override: the embedded HTTP server reads no DELETE body. */
    static HttpResponse<String> deleteWithBody(String path, String body) throws Exception {
        // The override header tells the server to treat this POST as a DELETE.
        HttpRequest request = HttpRequest.newBuilder(URI.create(REST + path)).header("Content-Type", "application/json")
                .header("X-HTTP-Method-Override", "DELETE").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
