/*
 * Drives the measure endpoints over HTTP and checks their effects in the database: reading one
 * measure, overriding it, creating a measure from a subscription code and date, and deleting
 * measures. Most tests start from reading(u), which builds the chain from exploitation to
 * subscription and meter and imports one AUTORLV reading with BASE and HP measures. They then look
 * up rows with mesure(). Deletion is checked against the invoice state of the reading's EDRs, and
 * against the removal of the reading once its last measure goes.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Measures under /extended/mesures. */
class MesuresControllerTest extends EecTest {

    /** A subscription on a PDS with one reading of two measures; returns the reading id. */
    private static long reading(String u) throws Exception {
        // Order matters: the PDS refers to the exploitation, and the subscription refers to both
        // the offer and the PDS. All of them are keyed by the same uid so each test owns its rows.
        exploitation("E" + u);
        offer("OFFRE_BT_" + u, "BT");
        pds("P" + u, "E" + u, "2024-01-01");
        subscription(u, "OFFRE_BT_" + u, "P" + u, "2024-01-01");
        compteur("C" + u);
        http("POST", "/extended/releves", "[" + releve("C" + u, "2024-02-01 08:00:00", "R" + u, "AUTORLV", "P" + u, "BASE=1200", "HP=300") + "]");
        // The import answer is not used; the reading id is read back from ct_releve through its
        // id_origine.
        return ((Number) one("select id from ct_releve where id_origine = ?", "R" + u).get("id")).longValue();
    }

    private static long mesure(long releveId, String poste) throws Exception {
        // Expects exactly one measure for that poste. one() gives null when no row matches, as the
        // delete test relies on, so a missing poste ends in a NullPointerException here.
        return ((Number) one("select id from ct_mesure where releve_id = ? and poste_horosaisonnier = ?", releveId, poste).get("id")).longValue();
    }

    private static HttpResponse<String> delete(long mesureId) throws Exception {
        // The measure id travels in a JSON body rather than the path, hence deleteWithBody.
        return deleteWithBody("/extended/mesures/deleteMesure", "{\"idMesure\":" + mesureId + "}");
    }

    @Test
    void readsOverridesAndCreatesMeasures() throws Exception {
        String u = uid();
        long releve = reading(u);
        long base = mesure(releve, "BASE");

        assertEquals(1200, jsonMap(http("GET", "/extended/mesures?id=" + base, null)).get("mesure"));

        // surcharge is sent as the string "1250" yet is stored as the number 1250. The override
        // also records the motif and moves the reading to VALIDE.
        HttpResponse<String> surcharge = http("PUT", "/extended/mesures/updateSurcharge", "{\"id\":" + base + ",\"surcharge\":\"1250\",\"motif\":\"erreur\"}");
        assertEquals(200, surcharge.statusCode());
        Map<String, Object> row = one("select m.surcharge, m.motif_surcharge, r.statut from ct_mesure m join ct_releve r on r.id = m.releve_id where m.id = ?", base);
        assertEquals(1250, row.get("surcharge"));
        assertEquals("erreur", row.get("motif_surcharge"));
        assertEquals("VALIDE", row.get("statut"));

        // No reading at that date: a MANUEL reading is created with the measure, on the latest reading's PDS and meter.
        HttpResponse<String> created = http("POST", "/extended/mesures/createMesure", "{\"codeSubscription\":\"" + u + "\",\"date\":\"2024-03-01T08:00:00.000+0000\","
                + "\"posteHorosaisonnier\":\"BASE\",\"natureMesure\":\"EA\",\"mesure\":1500,\"unite\":\"KWH\"}");
        // The created reading is found by PDS and origine MANUEL. Its meter must be the one of the
        // earlier AUTORLV reading, since the request names no meter.
        assertEquals(200, created.statusCode());
        Map<String, Object> manuel = one("select r.origine, r.nature_releve, c.num_compteur, m.mesure from ct_releve r join ct_mesure m on m.releve_id = r.id"
                + " join ct_compteur c on c.id = r.compteur_id join ct_pds p on p.id = r.pds_id where p.id_pds = ? and r.origine = 'MANUEL'", "P" + u);
        assertEquals("UTILISATEUR", manuel.get("nature_releve"));
        assertEquals("C" + u, manuel.get("num_compteur"));
        assertEquals(1500, manuel.get("mesure"));
    }

    @Test
    void aCalculatedReadingCannotBeOverridden() throws Exception {
        String u = uid();
        long releve = reading(u);
        // The status is set directly in SQL so the reading counts as calculated before the
        // override is tried.
        sql("update ct_releve set statut = 'CALCULE' where id = ?", releve);

        HttpResponse<String> surcharge = http("PUT", "/extended/mesures/updateSurcharge", "{\"id\":" + mesure(releve, "BASE") + ",\"surcharge\":1250}");

        // The refusal surfaces as a 500 with a plain-text body, and the measure keeps its null
        // surcharge.
        assertEquals(500, surcharge.statusCode());
        assertEquals("Mesure not editable", surcharge.body());
        assertNull(one("select surcharge from ct_mesure where id = ?", mesure(releve, "BASE")).get("surcharge"));
    }

    @Test
    void aMeasureForAnUnknownSubscriptionIsNotFound() throws Exception {
        HttpResponse<String> created = http("POST", "/extended/mesures/createMesure", "{\"codeSubscription\":\"INCONNU" + uid() + "\",\"date\":\"2024-03-01T08:00:00.000+0000\","
                + "\"posteHorosaisonnier\":\"BASE\",\"natureMesure\":\"EA\",\"mesure\":1500,\"unite\":\"KWH\"}");

        // An unknown subscription code answers 404.
        assertEquals(404, created.statusCode());
    }

    @Test
    void aFirstMeasureForASubscriptionWithoutReadingIsNotFound() throws Exception {
        String u = uid();
        exploitation("E" + u);
        offer("OFFRE_BT_" + u, "BT");
        pds("P" + u, "E" + u, "2024-01-01");
        subscription(u, "OFFRE_BT_" + u, "P" + u, "2024-01-01");

        HttpResponse<String> created = http("POST", "/extended/mesures/createMesure", "{\"codeSubscription\":\"" + u + "\",\"date\":\"2024-03-01T08:00:00.000+0000\","
                + "\"posteHorosaisonnier\":\"BASE\",\"natureMesure\":\"EA\",\"mesure\":1500,\"unite\":\"KWH\"}");

        // The subscription exists but has no reading yet, so there is no latest reading to take a
        // PDS and meter from, and the call answers 404.
        assertEquals(404, created.statusCode());
    }

    @Test
    void deletesMeasuresUnlessTheReadingIsInvoiced() throws Exception {
        String u = uid();
        long releve = reading(u);
        long base = mesure(releve, "BASE");
        long hp = mesure(releve, "HP");

        // -1 matches no measure, giving 404.
        assertEquals(404, delete(-1).statusCode());

        long invoice = invoicedEdr(u, releve, null, "VALIDATED");
        // invoicedEdr ties the reading to an invoice in VALIDATED status. A measure of such a
        // reading is refused with 409.
        assertEquals(409, delete(base).statusCode());

        // A draft invoice does not block: its rating of the reading goes with the reading's EDRs.
        sql("update billing_invoice set status = 'DRAFT' where id = ?", invoice);
        assertEquals(204, delete(base).statusCode());
        assertNull(one("select id from ct_mesure where id = ?", base));
        // HP still holds the reading, so only the BASE measure was removed.
        assertEquals(1, sql("select id from ct_releve where id = ?", releve).size());

        // The last measure of the reading takes the reading, and its EDRs, with it.
        assertEquals(204, delete(hp).statusCode());
        assertNull(one("select id from ct_releve where id = ?", releve));
        assertNull(one("select id from rating_edr where parameter_9 = ?", String.valueOf(releve)));
        // The wallet operations of the invoice's rated transactions are gone too, so the draft
        // invoice no longer carries this reading.
        assertEquals(0, sql("select id from billing_wallet_operation where rated_transaction_id in (select id from billing_rated_transaction where invoice_id = ?)",
                invoice).size());
    }
}
