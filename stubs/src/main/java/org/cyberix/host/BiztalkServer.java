/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cyberix.commons.keystore.KeystoreManager;

/**
 * Replacement of the Biztalk order endpoint on 127.0.0.1: takes the orders POSTed with Basic
 * authentication to the settings' biztalk.url and answers each from the order it receives: global
 * status "S" with an internal reference for an order with a number and items, "E" with the reason
 * otherwise; 401 for wrong credentials. Run alone: main, with the settings file of the program.
 */
public final class BiztalkServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BiztalkServer() {
    }

    public static void main(String[] args) throws IOException {
        start(KeystoreManager.retrieveCredential("biztalk.url"), KeystoreManager.retrieveCredential("biztalk.username"),
                KeystoreManager.retrieveCredential("biztalk.password"));
    }

    /** Serves the url's path on 127.0.0.1 at the url's port (0: any free port, see getAddress). */
    public static HttpServer start(String url, String username, String password) throws IOException {
        URI uri = URI.create(url);
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        String status;
        String reference = "";
        String message;
        try {
            JsonNode order = MAPPER.readTree(body).path("order");
            String number = order.path("orderNumber").asText("");
            int items = order.path("orderItems").path("orderItem").size();
            if (number.isEmpty() || items == 0) {
                status = "E";
                message = number.isEmpty() ? "Order without number" : "Order " + number + " without items";
            } else {
                status = "S";
                reference = "BZ-" + number;
                message = "Order " + number + " received with " + items + " item(s)";
            }
        } catch (IOException e) {
            status = "E";
            message = "Unreadable order";
        }
        ObjectNode feedback = MAPPER.createObjectNode().put("internalReference", reference);
        feedback.putObject("details").putArray("detail").addObject().put("message", message);
        ObjectNode root = MAPPER.createObjectNode().put("globalStatus", status);
        root.putObject("businessFeedbacks").putArray("businessFeedback").add(feedback);
        byte[] answer = MAPPER.writeValueAsBytes(root);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
