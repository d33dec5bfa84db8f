/*
 * Tests paid plans through Stripe checkout and the signed webhook, using the local Stripe server
 * that ApiTest starts. A test starts a checkout through the application and completes the session
 * on the local server. It then either activates the session through the API or posts a signed
 * checkout.session.completed event, and reads the plan and customer id back from the repository.
 * Tests that blank a secret field on a bean restore it in finally because the context is shared.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldabex.controller.SubscriptionController;
import com.caldabex.domain.Plan;
import com.caldabex.repository.UserRepository;
import com.caldabex.service.SubscriptionService;
import com.stripe.Stripe;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class SubscriptionApiTest extends ApiTest {
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private SubscriptionService subscriptionService;
    @Autowired
    private SubscriptionController subscriptionController;

    private String stripeBase() {
        return "http://localhost:" + stripe.getAddress().getPort();
    }

    /** Starts a checkout through the service and answers the stand-in's session id. */
    private String checkout(String token, String plan) throws Exception {
        // The returned URL points at the local Stripe server, and its last path segment is the
        // session id.
        HttpResponse<String> res = call("POST", "/subscriptions/checkout", token, "{\"plan\":\"" + plan + "\"}");
        String url = json(res).get("url").asText();
        assertTrue(url.startsWith(stripeBase() + "/"), res.body());
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private String complete(String sessionId) throws Exception {
        // A test endpoint of the local server marks the session complete and answers the customer
        // id that activation later stores on the user.
        return json(call("POST", stripeBase() + "/test/checkout/sessions/" + sessionId + "/complete", null, null)).get("customer").asText();
    }

    private HttpResponse<String> activate(String token, String sessionId) throws Exception {
        return call("POST", "/subscriptions/activate", token, "{\"session_id\":\"" + sessionId + "\"}");
    }

    @Test
    void activationAnswersThePaidPlanOnlyOnceTheSessionIsComplete() throws Exception {
        String email = register();
        String token = token(email);
        String pro = checkout(token, "pro");
        // An empty session id is refused with session and an incomplete session with status; only
        // after completion does activation answer PRO.
        assertError(activate(token, ""), 400, "session");
        assertError(activate(token, pro), 400, "status");
        String customer = complete(pro);
        assertEquals("PRO", json(activate(token, pro)).get("plan").asText());
        assertEquals(customer, userRepository.findByEmail(email).orElseThrow().getStripeCustomerId());

        // A mixed-case plan name still selects PREMIUM.
        String premium = checkout(token, "Premium");
        complete(premium);
        assertEquals("PREMIUM", json(activate(token, premium)).get("plan").asText());
    }

    @Test
    void checkoutRefusesAnUnknownPlanAndAMissingKey() throws Exception {
        String token = token(register());
        assertError(call("POST", "/subscriptions/checkout", token, "{\"plan\":\"gold\"}"), 400, "plan");
        ReflectionTestUtils.setField(subscriptionService, "stripeSecretKey", "");
        try {
            assertError(call("POST", "/subscriptions/checkout", token, "{\"plan\":\"pro\"}"), 400, "stripe_config");
        } finally {
            ReflectionTestUtils.setField(subscriptionService, "stripeSecretKey", "sk_test_1");
        }
    }

    @Test
    void aSignedWebhookUpgradesTheSessionsUser() throws Exception {
        String email = register();
        String session = checkout(token(email), "premium");
        complete(session);
        // A minimal event carrying only the session id and customer_email, stamped with the
        // library's own API_VERSION.
        String payload = "{\"id\":\"evt_1\",\"object\":\"event\",\"api_version\":\"" + Stripe.API_VERSION
                + "\",\"type\":\"checkout.session.completed\",\"data\":{\"object\":{\"id\":\"" + session
                + "\",\"object\":\"checkout.session\",\"customer_email\":\"" + email + "\"}}}";
        long t = System.currentTimeMillis() / 1000;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("whsec_test".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is an HMAC-SHA256, keyed with the webhook secret configured in ApiTest,
        // over the Unix time in seconds, a dot and the payload. It is sent as t=time,v1=hex
        // digest.
        String signature = "t=" + t + ",v1=" + HexFormat.of().formatHex(mac.doFinal((t + "." + payload).getBytes(StandardCharsets.UTF_8)));

        // Inserting a 0 after v1= changes the digest, so the event is refused and the plan stays
        // FREE.
        assertEquals(400, webhook(payload, signature.replace("v1=", "v1=0")).statusCode());
        assertEquals(Plan.FREE, userRepository.findByEmail(email).orElseThrow().getPlan());
        // With the controller's webhook secret empty, even a correct signature is refused.
        ReflectionTestUtils.setField(subscriptionController, "stripeWebhookSecret", "");
        try {
            assertEquals(400, webhook(payload, signature).statusCode());
        } finally {
            ReflectionTestUtils.setField(subscriptionController, "stripeWebhookSecret", "whsec_test");
        }
        // Only a correctly signed event with the secret in place upgrades the user to PREMIUM.
        assertEquals(200, webhook(payload, signature).statusCode());
        assertEquals(Plan.PREMIUM, userRepository.findByEmail(email).orElseThrow().getPlan());
    }

    private HttpResponse<String> webhook(String payload, String signature) throws Exception {
        return call("POST", "/subscriptions/webhook", null, payload, "Stripe-Signature", signature);
    }
}
