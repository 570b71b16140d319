/*
 * Exercises the invoice-message endpoints end to end over HTTP. The tests cover a batch import
 * that stores valid messages and records rejected ones, reading by id and in the full listing,
 * deletion by re-sending a message with etat X, and in-place update when a known id_message
 * arrives with changed fields. Each test builds its id_message from uid() so rows from other tests
 * or runs do not collide.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Invoice messages under /extended/messagefacture. */
class MessageFactureControllerTest extends EecTest {

    @Test
    void importsMessagesAndDeletesThoseMarkedX() throws Exception {
        String u = uid();
        String message = "{\"id_message\":\"M" + u + "\",\"source_message\":\"EEC\",\"type_message\":\"FACTURE\",\"message_complet\":\"Coupure le 12\"}";

        // The second batch entry carries only an id_message with an X suffix and no
        // source_message, so the test expects it to be rejected rather than imported, leaving one
        // row in the answer.
        List<Map<String, Object>> imported = jsonList(http("POST", "/extended/messagefacture/list",
                "[" + message + ",{\"id_message\":\"M" + u + "X\"}]"));

        assertEquals(1, imported.size());
        Number id = (Number) imported.get(0).get("id");
        assertEquals("Coupure le 12", jsonMap(http("GET", "/extended/messagefacture/" + id, null)).get("message_complet"));
        assertTrue(http("GET", "/extended/messagefacture", null).body().contains("\"id_message\":\"M" + u + "\""));
        String errors = http("GET", "/extended/messagefacture/error", null).body();
        // Rejections are listed under /error keyed by idMessage, and the recorded reason names the
        // missing sourceMessage field.
        assertTrue(errors.contains("\"idMessage\":\"M" + u + "X\"") && errors.contains("sourceMessage"));

        // Re-sent with etat X: every stored row of that idMessage is deleted.
        assertEquals(200, http("POST", "/extended/messagefacture", "{\"id_message\":\"M" + u + "\",\"source_message\":\"EEC\",\"etat\":\"X\"}").statusCode());
        // Both GET and DELETE on the old database id now answer 404, showing the row is gone
        // rather than only flagged.
        assertEquals(404, http("GET", "/extended/messagefacture/" + id, null).statusCode());
        assertEquals(404, http("DELETE", "/extended/messagefacture/" + id, null).statusCode());
    }

    @Test
    void aChangedMessageUpdatesTheStoredRow() throws Exception {
        String u = uid();
        Number id = (Number) jsonMap(http("POST", "/extended/messagefacture", "{\"id_message\":\"M" + u + "\",\"source_message\":\"EEC\",\"fin\":\"2024-01-31\"}")).get("id");

        Map<String, Object> updated = jsonMap(http("POST", "/extended/messagefacture", "{\"id_message\":\"M" + u + "\",\"source_message\":\"EEC\",\"fin\":\"2024-03-31\"}"));

        // Same id_message and source_message with a different fin: the service keeps the stored id
        // and rewrites the date, which is checked directly in ct_message.
        assertEquals(id, updated.get("id"));
        assertEquals("2024-03-31", one("select cast(fin as text) fin from ct_message where id_message = ?", "M" + u).get("fin"));
        assertEquals(204, http("DELETE", "/extended/messagefacture/" + id, null).statusCode());
    }
}
