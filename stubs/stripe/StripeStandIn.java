// Stand-in for Stripe's API, which can't be reached from here: it serves only the checkout-session
// calls this service makes, keeps sessions in memory and answers JSON as Stripe does.
// A session stays unpaid ("open") until POST /test/checkout/sessions/{id}/complete is called.
// Run: java stubs/stripe/StripeStandIn.java [port]   (12111 when no port is given)
package stripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves checkout sessions from memory and checks no API key, unlike Stripe, which rejects
 * requests without a valid secret key; sessions here never expire and are lost when the process
 * ends.
 */
public class StripeStandIn {
    private final String base;
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> lineItems = new ConcurrentHashMap<>();

    private StripeStandIn(String base) {
        this.base = base;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        StripeStandIn stripe = new StripeStandIn("http://localhost:" + server.getAddress().getPort());
        server.createContext("/", stripe::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 12111);
        System.out.println("Stripe stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        String route = ex.getRequestMethod() + " " + path.replaceFirst("^(/(v1|test)/checkout/sessions/)[^/]+", "$1{id}");
        Map<String, Object> session = parts.length > 4 ? sessions.get(parts[4]) : null;
        switch (parts.length > 4 && session == null ? "missing" : route) {
            case "POST /v1/checkout/sessions" ->
                reply(ex, 200, create(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
            case "GET /v1/checkout/sessions/{id}" -> reply(ex, 200, session);
            // Query parameters such as limit and expand are ignored here, and the list always
            // holds exactly one item.
            case "GET /v1/checkout/sessions/{id}/line_items" -> {
                Map<String, Object> list = new LinkedHashMap<>();
                list.put("object", "list");
                list.put("data", List.of(lineItems.get(parts[4])));
                list.put("has_more", false);
                list.put("url", path);
                reply(ex, 200, list);
            }
            case "POST /test/checkout/sessions/{id}/complete" -> {
                session.put("status", "complete");
                session.put("payment_status", "paid");
                session.putIfAbsent("customer", "cus_" + newId());
                // A subscription id is set whatever the session's mode, while Stripe sets one only
                // for subscription-mode sessions.
                session.put("subscription", "sub_" + newId());
                reply(ex, 200, session);
            }
            default -> {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("type", "invalid_request_error");
                error.put("code", "resource_missing");
                error.put("message", "No such resource: '" + path + "'");
                reply(ex, 404, Map.of("error", error));
            }
        }
    }

    private Map<String, Object> create(Map<String, String> params) {
        String id = "cs_test_" + newId();
        Map<String, Object> session = new ConcurrentHashMap<>();
        session.put("id", id);
        session.put("object", "checkout.session");
        session.put("url", base + "/c/pay/" + id);
        session.put("status", "open");
        session.put("payment_status", "unpaid");
        for (String key : List.of("mode", "success_url", "cancel_url", "customer", "customer_email")) {
            if (params.containsKey(key)) session.put(key, params.get(key));
        }
        Map<String, Object> price = new LinkedHashMap<>();
        // Only the first line item, line_items[0], is read, though Stripe accepts several line
        // items per session.
        price.put("id", params.get("line_items[0][price]"));
        price.put("object", "price");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "li_" + newId());
        item.put("object", "item");
        item.put("price", price);
        item.put("quantity", Long.valueOf(params.getOrDefault("line_items[0][quantity]", "1")));
        lineItems.put(id, item);
        sessions.put(id, session);
        return session;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : list) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
