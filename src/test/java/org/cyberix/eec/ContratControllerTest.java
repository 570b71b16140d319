/*
 * Posts contract imports to /extended/contrat/list and checks the resulting subscriptions,
 * accounts, access and service instances with SQL. Each test first builds a catalog with a unique
 * suffix, then sends JSON built by contrat. The tests cover a batch with one rejected contract,
 * whose error is read back from /extended/contrat/error, a subvention product sent without a code,
 * and a termination date that resiliates the subscription and terminates its services.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Contract import: POST /extended/contrat/list, errors under /extended/contrat/error. */
class ContratControllerTest extends EecTest {

    /** Offer with an energy product and PROD_SERVICES mapped to it, exploitation and customer category. */
    private static String catalog(String u) throws Exception {
        exploitation("E" + u);
        offer("OFFRE_BT_" + u, "BT");
        sql("insert into cpq_product(id, code, description, disabled) values (nextval('cpq_product_seq'), ?, 'Energie', false)", "PROD_EA_" + u);
        // PROD_SERVICES is shared by every test and run, so it is inserted only when absent.
        if (one("select id from cpq_product where code = 'PROD_SERVICES'") == null) {
            sql("insert into cpq_product(id, code, description, disabled) values (nextval('cpq_product_seq'), 'PROD_SERVICES', 'Services', false)");
        }
        // Cross-joins the offer with both products, inserting two mapping lines, one for the
        // energy product and one for PROD_SERVICES.
        sql("insert into billing_article_mapping_line(id, offer_template_id, product_id) select nextval('billing_article_mapping_line_seq'), o.id, p.id"
                + " from cat_offer_template o, cpq_product p where o.code = ? and p.code in (?, 'PROD_SERVICES')", "OFFRE_BT_" + u, "PROD_EA_" + u);
        sql("insert into crm_customer_category(id, code, disabled) values (nextval('crm_customer_category_seq'), ?, false)", "CAT" + u);
        return "OFFRE_BT_" + u;
    }

    private static String contrat(String u, String code, String offer, String extra) {
        // extra is spliced into the subscription object, before its custom fields, e.g.
        // ",\"terminationDate\":\"2024-06-30\"". numeroLot 7 and the exploitation E+u feed the
        // cycle code checked later.
        return "{\"userAccount\":{\"code\":\"" + code + "\",\"description\":\"Client\",\"name\":{\"firstName\":\"Jean\",\"lastName\":\"Dupont\"},"
                + "\"customerCategory\":\"CAT" + u + "\"},"
                + "\"subscription\":{\"code\":\"" + code + "\",\"offerTemplate\":\"" + offer + "\",\"subscriptionDate\":\"2024-01-01\",\"numeroLot\":7" + extra + ","
                + "\"customFields\":{\"customField\":[{\"code\":\"cf_code_exploitation\",\"stringValue\":\"E" + u + "\"},"
                + "{\"code\":\"cf_puissance_souscrite\",\"doubleValue\":9.0}]}},"
                + "\"access\":{\"idPds\":\"PDS" + code + "\",\"startDate\":\"2024-01-01\"},"
                + "\"customerAccount\":{\"code\":\"CA" + code + "\",\"description\":\"Compte client\"},"
                + "\"productSubscriptionDtoList\":[{\"type\":\"PROD_SERVICES\",\"code\":\"ENTRETIEN\",\"description\":\"Entretien\",\"startDate\":\"2024-02-01\"}]}";
    }

    @Test
    void importsTheContractsAndRecordsTheOneThatFails() throws Exception {
        String u = uid();
        String offer = catalog(u);
        String good = u + "1";
        String bad = u + "2";

        // The second contract names an offer that does not exist, so only the first one should be
        // imported.
        HttpResponse<String> response = http("POST", "/extended/contrat/list",
                "[" + contrat(u, good, offer, "") + "," + contrat(u, bad, "OFFRE_INCONNUE", "") + "]");

        assertEquals(200, response.statusCode());
        List<Map<String, Object>> imported = jsonList(response);
        assertEquals(1, imported.size());
        Map<String, Object> subscription = one("select s.status, bc.code cycle, ua.code ua, ca.code ca from billing_subscription s"
                + " join billing_cycle bc on bc.id = s.billing_cycle join billing_user_account ua on ua.id = s.user_account_id"
                + " join billing_billing_account ba on ba.id = ua.billing_account_id join ar_customer_account ca on ca.id = ba.customer_account_id"
                + " where s.code = ?", good);
        assertEquals("ACTIVE", subscription.get("status"));
        // The expected cycle code joins the exploitation and numeroLot, e.g. "E<u>_7".
        assertEquals("E" + u + "_7", subscription.get("cycle"));
        assertEquals(good, subscription.get("ua"));
        assertEquals("CA" + good, subscription.get("ca"));
        assertNotNull(one("select a.id from medina_access a join billing_subscription s on s.id = a.subscription_id where s.code = ? and a.acces_user_id = ?",
                good, "PDS" + good));
        List<Map<String, Object>> services = sql("select si.code, si.status, ai.string_value from billing_service_instance si"
                + " join billing_subscription s on s.id = si.subscription_id left join billing_attribute_instance ai on ai.service_instance_id = si.id"
                + " where s.code = ? order by si.code", good);
        // One instance per mapped product. Ordering by code puts PROD_EA_ before PROD_SERVICES,
        // since 'E' < 'S'.
        assertEquals(2, services.size());
        assertEquals("PROD_EA_" + u, services.get(0).get("code"));
        assertEquals("PROD_SERVICES", services.get(1).get("code"));
        // The left-joined attribute carries the product code sent in productSubscriptionDtoList.
        assertEquals("ENTRETIEN", services.get(1).get("string_value"));
        assertTrue(services.stream().allMatch(s -> "ACTIVE".equals(s.get("status"))));
        // The failing contract leaves no subscription, even though it came in the same request as
        // the one that succeeded.
        assertEquals(null, one("select id from billing_subscription where code = ?", bad));

        String errors = http("GET", "/extended/contrat/error", null).body();
        assertTrue(errors.contains("\"subscriptionCode\":\"" + bad + "\""));
        assertTrue(errors.contains("L'offre OFFRE_INCONNUE n'existe pas"));
    }

    @Test
    void importsASubventionProductThatHasNoCode() throws Exception {
        String u = uid();
        String offer = catalog(u);
        // Like PROD_SERVICES, the subvention product is shared across runs and created once.
        if (one("select id from cpq_product where code = 'PROD_SUBVENTION_RR'") == null) {
            sql("insert into cpq_product(id, code, description, disabled) values (nextval('cpq_product_seq'), 'PROD_SUBVENTION_RR', 'Subvention', false)");
        }
        sql("insert into billing_article_mapping_line(id, offer_template_id, product_id) select nextval('billing_article_mapping_line_seq'), o.id, p.id"
                + " from cat_offer_template o, cpq_product p where o.code = ? and p.code = 'PROD_SUBVENTION_RR'", offer);
        // Swaps the services product for the subvention one and drops its "code" field, so the
        // import must handle a product entry without a code.
        String subvention = contrat(u, u, offer, "").replace("\"type\":\"PROD_SERVICES\",\"code\":\"ENTRETIEN\",\"description\":\"Entretien\"",
                "\"type\":\"PROD_SUBVENTION_RR\",\"description\":\"SUB1\"");

        HttpResponse<String> response = http("POST", "/extended/contrat/list", "[" + subvention + "]");

        assertEquals(200, response.statusCode());
        assertEquals(1, jsonList(response).size());
        assertEquals("ACTIVE", one("select si.status from billing_service_instance si join billing_subscription s on s.id = si.subscription_id"
                + " where s.code = ? and si.code = 'PROD_SUBVENTION_RR'", u).get("status"));
    }

    @Test
    void aTerminationDateTerminatesTheSubscriptionAndItsServices() throws Exception {
        String u = uid();
        String offer = catalog(u);

        // The termination date lies after the 2024-01-01 subscription date.
        HttpResponse<String> response = http("POST", "/extended/contrat/list", "[" + contrat(u, u, offer, ",\"terminationDate\":\"2024-06-30\"") + "]");

        assertEquals(200, response.statusCode());
        assertEquals("RESILIATED", one("select status from billing_subscription where code = ?", u).get("status"));
        List<Map<String, Object>> services = sql("select si.status, si.termination_date from billing_service_instance si"
                + " join billing_subscription s on s.id = si.subscription_id where s.code = ?", u);
        assertEquals(2, services.size());
        // The termination date is read as a timestamp, so only its date prefix is compared.
        assertTrue(services.stream().allMatch(s -> "TERMINATED".equals(s.get("status")) && s.get("termination_date").toString().startsWith("2024-06-30")));
    }
}
