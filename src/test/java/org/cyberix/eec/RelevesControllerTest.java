/*
 * Covers reading imports under /extended/releves. The batch answer splits created readings from
 * failed ones, and failures are logged in ct_releve_import_error. Readings with the same
 * id_origine on the same day are merged, whether sent in two calls or in one batch. A separate job
 * moves FACTURE readings to another meter of the same PDS. Each test creates its own exploitation,
 * PDS and meters from uid(), so assertions can count rows by id_origine.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Meter readings under /extended/releves. */
class RelevesControllerTest extends EecTest {

    @Test
    void importsReadingsAndRecordsTheRejectedOnes() throws Exception {
        String u = uid();
        exploitation("E" + u);
        pds("P" + u, "E" + u, "2024-01-01");
        compteur("C" + u);

        Map<String, Object> result = jsonMap(http("POST", "/extended/releves", "["
                + releve("C" + u, "2024-02-01 08:00:00", "R" + u + "A", "FACTURE", "P" + u, "BASE=1200") + ","
                + releve("INCONNU" + u, "2024-02-01 08:00:00", "R" + u + "B", "FACTURE", "P" + u, "BASE=1200") + "]"));

        // The answer lists each reading by idOrigine and origineReleve. The reading that names an
        // unknown meter goes to failedReleves instead of aborting the batch.
        assertEquals(List.of(Map.of("idOrigine", "R" + u + "A", "origineReleve", "FACTURE")), result.get("createdReleves"));
        assertEquals(List.of(Map.of("idOrigine", "R" + u + "B", "origineReleve", "FACTURE")), result.get("failedReleves"));
        // The stored error text says the meter was not found.
        assertTrue(one("select error from ct_releve_import_error where id_origine = ?", "R" + u + "B").get("error").toString().contains("not found"));
        Number id = (Number) one("select id from ct_releve where id_origine = ?", "R" + u + "A").get("id");
        Map<String, Object> read = jsonMap(http("GET", "/extended/releves?id=" + id, null));
        assertEquals("P" + u, read.get("idPds"));
        // dateReleve comes back in the same form it was sent, and idPds is the business id, not a
        // row id.
        assertEquals("2024-02-01 08:00:00", read.get("dateReleve"));
        assertTrue(http("GET", "/extended/releves/all", null).body().contains("\"idOrigine\":\"R" + u + "A\""));
    }

    @Test
    void aReadingOfTheSameDayGetsOnlyTheMissingMeasures() throws Exception {
        String u = uid();
        exploitation("E" + u);
        pds("P" + u, "E" + u, "2024-01-01");
        compteur("C" + u);
        http("POST", "/extended/releves", "[" + releve("C" + u, "2024-02-01 08:00:00", "R" + u, "AUTORLV", "P" + u, "BASE=1200") + "]");

        // Same meter, id_origine and day at a later time: no second reading is made.
        http("POST", "/extended/releves", "[" + releve("C" + u, "2024-02-01 10:30:00", "R" + u, "AUTORLV", "P" + u, "BASE=1300", "HP=400") + "]");

        List<Map<String, Object>> mesures = sql("select m.poste_horosaisonnier, m.mesure from ct_mesure m join ct_releve r on r.id = m.releve_id"
                + " where r.id_origine = ? order by m.id", "R" + u);
        assertEquals(1, sql("select id from ct_releve where id_origine = ?", "R" + u).size());
        assertEquals(2, mesures.size());
        // The existing BASE value of 1200 is kept rather than replaced by 1300. Only HP, missing
        // before, is added, so the reading ends with two measures in insertion order.
        assertEquals(1200, mesures.get(0).get("mesure"));
        assertEquals("HP", mesures.get(1).get("poste_horosaisonnier"));
    }

    @Test
    void twoReadingsOfTheSameDayInOneBatchMakeOneReading() throws Exception {
        String u = uid();
        exploitation("E" + u);
        pds("P" + u, "E" + u, "2024-01-01");
        compteur("C" + u);

        http("POST", "/extended/releves", "[" + releve("C" + u, "2024-02-01 08:00:00", "R" + u, "AUTORLV", "P" + u, "BASE=1200") + ","
                + releve("C" + u, "2024-02-01 10:30:00", "R" + u, "AUTORLV", "P" + u, "BASE=1300", "HP=400") + "]");

        // Merging also happens within a single batch, giving one reading with both BASE and HP.
        assertEquals(1, sql("select id from ct_releve where id_origine = ?", "R" + u).size());
        assertEquals(2, sql("select m.id from ct_mesure m join ct_releve r on r.id = m.releve_id where r.id_origine = ?", "R" + u).size());
    }

    @Test
    void aFactureReadingMovesToTheMeterWhoseReferenceIndexIsClosest() throws Exception {
        String u = uid();
        exploitation("E" + u);
        pds("P" + u, "E" + u, "2024-01-01");
        compteur("A" + u);
        compteur("B" + u);
        http("POST", "/extended/releves", "["
                + releve("A" + u, "2024-02-20 08:00:00", "RA" + u, "AUTORLV", "P" + u, "BASE=5000") + ","
                + releve("B" + u, "2024-02-25 08:00:00", "RB" + u, "AUTORLV", "P" + u, "BASE=1010") + ","
                + releve("A" + u, "2024-03-01 08:00:00", "RF" + u, "FACTURE", "P" + u, "BASE=1000") + "]");

        // The FACTURE reading sits on meter A with index 1000. A's other reading is at 5000 and
        // B's at 1010, a gap of 4000 against 10, so the job moves the reading to B. The call takes
        // no parameter limiting it to this test's rows, so the count is only required to be at
        // least one.
        Map<String, Object> answer = jsonMap(http("POST", "/extended/releves/factures/reassign-compteurs", ""));

        assertTrue(((Number) answer.get("reassignedCount")).intValue() >= 1);
        assertEquals("B" + u, one("select c.num_compteur from ct_releve r join ct_compteur c on c.id = r.compteur_id where r.id_origine = ?", "RF" + u)
                .get("num_compteur"));
    }
}
