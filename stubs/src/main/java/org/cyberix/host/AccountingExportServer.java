/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement of the accounting-export service (the job launcher behind the AS/400 export jobs' wsUrl)
 * on 127.0.0.1: takes the POSTed launch request {"jobName", "jobParameters": {"startDate", "endDate"}}
 * and answers from it: 200 "&lt;jobName&gt; finished with success !" for a known export job over a valid
 * period (yyyy-MM-dd, start not after end), 400 with the reason otherwise. Run alone: main, with the URL
 * to serve as argument (default http://127.0.0.1:5015/api/v1/job/launch).
 */
public final class AccountingExportServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> JOBS = Set.of("exportAllFactuFromWsJob", "exportFan350p1FromWsJob");

    private AccountingExportServer() {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "http://127.0.0.1:5015/api/v1/job/launch");
    }

    /** Serves the url's path on 127.0.0.1 at the url's port (0: any free port, see getAddress). */
    public static HttpServer start(String url) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                } else {
                    answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        int status = 400;
        String text;
        try {
            JsonNode request = MAPPER.readTree(body);
            String jobName = request.path("jobName").asText("");
            LocalDate start = LocalDate.parse(request.path("jobParameters").path("startDate").asText(""));
            LocalDate end = LocalDate.parse(request.path("jobParameters").path("endDate").asText(""));
            if (!JOBS.contains(jobName)) {
                text = "Unknown job " + jobName;
            } else if (start.isAfter(end)) {
                text = "startDate " + start + " after endDate " + end;
            } else {
                status = 200;
                text = jobName + " finished with success !";
            }
        } catch (IOException | DateTimeParseException e) {
            text = "Unreadable launch request: " + e.getMessage();
        }
        byte[] answer = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
