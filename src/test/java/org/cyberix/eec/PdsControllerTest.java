/*
 * Checks PDS import and versioning over HTTP. pdsJson builds a full PDS payload in which only the
 * id, exploitation, tableau and start date vary. The tests expect four behaviours. An unknown
 * exploitation sends the entry to /error. The same start date rewrites the version in place. A
 * later start date closes the current version and opens a new active one. An identical payload
 * changes nothing.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PDS import, versioned, under /extended/pds. */
class PdsControllerTest extends EecTest {

    private static String pdsJson(String idPds, String exploitation, String tableau, String debut) {
        // The connection, transformer and premium fields are fixed, so two payloads differ only in
        // the four parameters; the identical-import test relies on this.
        return "{\"id_pds\":\"" + idPds + "\",\"exploitation\":\"" + exploitation + "\",\"branchement\":\"B1\",\"tableau\":\"" + tableau + "\","
                + "\"puissance_transformateur\":0,\"is_transfo_avant_branchement\":\"false\",\"transformateur_intensite\":false,"
                + "\"longueur_conducteur\":10,\"type_raccordement\":\"D\",\"coef_tan_phi\":false,\"prime_mensuel_raccordement\":0,"
                + "\"prime_mensuel_transformation\":0,\"debut_validite\":\"" + debut + "\"}";
    }

    @Test
    void importKeepsOneActiveVersionPerPds() throws Exception {
        String u = uid();
        exploitation("E" + u);
        String idPds = "PDS" + u;

        HttpResponse<String> imported = http("POST", "/extended/pds/list",
                "[" + pdsJson(idPds, "E" + u, "T1", "2024-01-01") + "," + pdsJson(idPds + "X", "INCONNUE", "T1", "2024-01-01") + "]");
        // The second entry names an exploitation that does not exist. The batch still answers 200,
        // with only the valid PDS created.
        assertEquals(200, imported.statusCode());
        List<Map<String, Object>> created = jsonList(imported);
        assertEquals(1, created.size());
        Object firstId = created.get(0).get("id");

        // Same start date: the version is updated in place.
        Map<String, Object> updated = jsonMap(http("POST", "/extended/pds", pdsJson(idPds, "E" + u, "T2", "2024-01-01")));
        assertEquals(firstId, updated.get("id"));
        assertEquals("T2", updated.get("tableau"));

        // New start date: the current version is closed the day before, a new one is active.
        Map<String, Object> next = jsonMap(http("POST", "/extended/pds", pdsJson(idPds, "E" + u, "T3", "2024-06-01")));
        // A new id means a new version. The earlier one ends the day before the new start and
        // turns INACTIF. Rows are ordered by id so the old version comes first.
        assertNotEquals(firstId, next.get("id"));
        List<Map<String, Object>> versions = sql("select statut_pds, tableau, cast(fin_validite as text) fin from ct_pds where id_pds = ? order by id", idPds);
        assertEquals(2, versions.size());
        assertEquals("INACTIF", versions.get(0).get("statut_pds"));
        assertEquals("2024-05-31", versions.get(0).get("fin"));
        assertEquals("ACTIF", versions.get(1).get("statut_pds"));

        String errors = http("GET", "/extended/pds/error", null).body();
        // The rejected entry is kept with its idPds and a reason naming the exploitation that was
        // not found.
        assertTrue(errors.contains("\"idPds\":\"" + idPds + "X\"") && errors.contains("Exploitation INCONNUE introuvable"));

        Number id = (Number) next.get("id");
        assertEquals(200, http("GET", "/extended/pds/" + id, null).statusCode());
        assertTrue(http("GET", "/extended/pds", null).body().contains("\"tableau\":\"T3\""));
        // Deleting the active version makes both GET and a second DELETE answer 404.
        assertEquals(204, http("DELETE", "/extended/pds/" + id, null).statusCode());
        assertEquals(404, http("GET", "/extended/pds/" + id, null).statusCode());
        assertEquals(404, http("DELETE", "/extended/pds/" + id, null).statusCode());
    }

    @Test
    void anIdenticalImportKeepsTheVersionUntouched() throws Exception {
        String u = uid();
        exploitation("E" + u);
        String json = pdsJson("PDS" + u, "E" + u, "T1", "2024-01-01");
        Object id = jsonMap(http("POST", "/extended/pds", json)).get("id");

        Map<String, Object> again = jsonMap(http("POST", "/extended/pds", json));

        // The same id, a single row and a null updated column show that the identical re-import
        // was a no-op, not a rewrite of equal values.
        assertEquals(id, again.get("id"));
        assertEquals(1, sql("select id from ct_pds where id_pds = ?", "PDS" + u).size());
        assertEquals(null, one("select updated from ct_pds where id_pds = ?", "PDS" + u).get("updated"));
    }
}
