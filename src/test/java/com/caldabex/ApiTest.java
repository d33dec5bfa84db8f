/*
 * Base class for the HTTP tests. It boots the whole application on a random port against an
 * in-memory H2 database and points the Stripe API base at a local HTTP server from StripeStandIn.
 * It offers helpers to send JSON requests, read JSON answers, check error bodies, and register and
 * log in fresh users. Subclasses share the same properties and so can share one context and
 * database, which is why each test creates its own users.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stripe.StripeStandIn;

/** The application on a random port, with H2 in memory and the Stripe stand-in in-process. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:test", "stripe.secretKey=sk_test_1", "stripe.price.pro=price_pro",
        "stripe.price.premium=price_premium", "stripe.webhookSecret=whsec_test"})
public abstract class ApiTest {
    // Static so the server starts once and every subclass reuses it; port 0 lets the system pick a
    // free port.
    protected static HttpServer stripe;
    // Fixed to HTTP/1.1 so the JDK client sends no HTTP/2 upgrade attempt over plain http.
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @LocalServerPort
    private int port;

    // Runs before the context is built, so stripe.apiBase already names the local server's port
    // when the beans are created.
    @DynamicPropertySource
    static void stripeApiBase(DynamicPropertyRegistry registry) throws IOException {
        if (stripe == null) stripe = StripeStandIn.start(0);
        registry.add("stripe.apiBase", () -> "http://localhost:" + stripe.getAddress().getPort());
    }

    protected HttpResponse<String> call(String method, String path, String token, String body, String... headers) throws Exception {
        // A path starting with http is used as a full URL, which lets tests call the local Stripe
        // server directly; any other path goes to the application. Content-Type is always JSON,
        // and extra headers come as alternating name and value pairs.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) req.header("Authorization", "Bearer " + token);
        if (headers.length > 0) req.headers(headers);
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static JsonNode json(HttpResponse<String> res) throws Exception {
        return new ObjectMapper().readTree(res.body());
    }

    protected static void assertError(HttpResponse<String> res, int status, String error) throws Exception {
        assertEquals(status, res.statusCode(), res.body());
        // Error answers are expected to be JSON with an error field that holds a short code.
        assertEquals(error, json(res).get("error").asText());
    }

    /** Registers a new user with password "secret1" and answers its email. */
    protected String register() throws Exception {
        // A random UUID in the address keeps registrations unique in the shared database.
        String email = "u" + UUID.randomUUID() + "@example.com";
        assertEquals(200, call("POST", "/auth/register", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"name\":\"U\"}").statusCode());
        return email;
    }

    protected HttpResponse<String> login(String email, String password) throws Exception {
        return call("POST", "/auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
    }

    protected String token(String email) throws Exception {
        return json(login(email, "secret1")).get("token").asText();
    }
}
