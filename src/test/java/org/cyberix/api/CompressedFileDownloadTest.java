/*
 * Exercises the compressed-file download endpoint over real HTTP. Each request row is inserted
 * with SQL for requester 42 and a given status. The success case writes a zip under the chroot dir
 * and expects its bytes back as an attachment. The error cases expect a 400 JSON body whose reason
 * starts with a code per situation: inactive, still in progress or creation, failed, or not
 * available to this requester or on disk.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.cyberix.commons.utils.ParamBean;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

class CompressedFileDownloadTest extends ContainerTest {

    /** A compressed-file request of requester 42, recorded with the given status. */
    private static Object request(String status, String fileName) throws Exception {
        // Uses the table's sequence and returns the generated id from the insert's RETURNING
        // clause.
        return sql("insert into compressed_file (id, requester_id, status, file_name) values (nextval('compressed_file_seq'), '42', ?, ?) returning id",
                status, fileName).get(0).get("id");
    }

    @Test
    void streamsTheZipOfAnActiveRequestToItsRequester() throws Exception {
        String name = "export-" + UUID.randomUUID();
        // The endpoint is expected to serve chrootDir/zip/<file_name>.zip, so the file is written
        // there under the same name recorded in the row.
        Path zip = Paths.get(ParamBean.getInstance().getChrootDir(), "zip", name + ".zip");
        Files.createDirectories(zip.getParent());
        // A few bytes starting with the zip signature "PK" 3 4 are enough, since only a
        // byte-for-byte echo is checked.
        byte[] content = { 'P', 'K', 3, 4, 1, 2, 3 };
        Files.write(zip, content);
        Object id = request("ACTIVE", name);

        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(REST + "/compressedFiles/" + id + "/download?requester_id=42")).build(),
                HttpResponse.BodyHandlers.ofByteArray());

        assertEquals(200, response.statusCode());
        assertEquals("application/zip", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("attachment; filename=\"" + name + ".zip\"", response.headers().firstValue("Content-Disposition").orElse(null));
        assertArrayEquals(content, response.body());
        // Runs only when every assertion passed, so a failing run leaves the file behind.
        Files.delete(zip);
    }

    @Test
    void answersTheErrorCodeOfEachCase() throws Exception {
        // Each key already holds the id of a freshly inserted row. ERR_004 covers another
        // requester, a row whose file is absent, and an id with no row.
        Map<String, String> reasons = Map.of(
                "/compressedFiles/" + request("INACTIVE", "x") + "/download?requester_id=42", "ERR_001",
                "/compressedFiles/" + request("IN_PROGRESS", "x") + "/download?requester_id=42", "ERR_002",
                "/compressedFiles/" + request("IN_CREATION", "x") + "/download?requester_id=42", "ERR_002",
                "/compressedFiles/" + request("FAILED", "x") + "/download?requester_id=42", "ERR_003",
                "/compressedFiles/" + request("ACTIVE", "x") + "/download?requester_id=43", "ERR_004",
                "/compressedFiles/" + request("ACTIVE", "missing-" + UUID.randomUUID()) + "/download?requester_id=42", "ERR_004",
                "/compressedFiles/999999999/download?requester_id=42", "ERR_004");
        for (Map.Entry<String, String> call : reasons.entrySet()) {
            HttpResponse<String> response = http("GET", call.getKey(), null);
            assertEquals(400, response.statusCode(), call.getKey());
            // Checks only the prefix, because the reason may go on after the code.
            assertEquals(true, response.body().startsWith("{\"errorCode\":400,\"reason\":\"" + call.getValue()), call.getKey() + " " + response.body());
        }
    }
}
