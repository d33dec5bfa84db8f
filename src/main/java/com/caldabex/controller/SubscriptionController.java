/*
 * Handles paid plans through Stripe Checkout. An authenticated user asks for a checkout session
 * for a plan and receives the hosted payment URL. The plan is activated later, either by Stripe's
 * signed webhook or by the frontend posting the session id back. Both activation paths find a User
 * by email and pass the session id to SubscriptionService.activateFromSession. Checkout is rate
 * limited per client address, and Stripe failures there surface as the "stripe" error code.
 */
package com.caldabex.controller;

import com.caldabex.domain.Plan;
import com.caldabex.domain.User;
import com.caldabex.dto.CheckoutRequest;
import com.caldabex.repository.UserRepository;
import com.caldabex.security.RateLimiterService;
import com.caldabex.service.SubscriptionService;
import com.stripe.exception.StripeException;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.StripeObject;
import com.stripe.model.checkout.Session;
import com.stripe.net.Webhook;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/subscriptions")
public class SubscriptionController {
    private final SubscriptionService subscriptionService;
    private final UserRepository userRepository;
    private final RateLimiterService rateLimiter;
    /**
     * This is the base for the success and cancel return URLs, and it defaults to a local
     * development address.
     */
    @Value("${frontend.base-url:http://localhost:5173}")
    private String frontendBaseUrl;
    /**
     * With the empty default, every webhook is rejected with 400 until a secret is configured.
     */
    @Value("${stripe.webhookSecret:}")
    private String stripeWebhookSecret;

    public SubscriptionController(SubscriptionService subscriptionService, UserRepository userRepository, RateLimiterService rateLimiter) {
        this.subscriptionService = subscriptionService;
        this.userRepository = userRepository;
        this.rateLimiter = rateLimiter;
    }

    @PostMapping("/checkout")
    public ResponseEntity<?> checkout(HttpServletRequest request, Principal principal, @Valid @RequestBody CheckoutRequest req) {
        try {
            // Unlike login, this path never calls recordFailure; only check and reset are used.
            rateLimiter.check("subs:checkout", request.getRemoteAddr());
            User u = userRepository.findByEmail(principal.getName()).orElse(null);
            if (u == null) throw new IllegalArgumentException("not_found");
            Plan plan;
            // The plan name is matched case-insensitively; for example, "basic" is looked up as
            // BASIC. A null plan becomes the string "null", and an unknown name turns into the
            // "plan" error code, which is a 400.
            try { plan = Plan.valueOf(String.valueOf(req.getPlan()).toUpperCase()); } catch (Exception ex) { throw new IllegalArgumentException("plan"); }
            // {CHECKOUT_SESSION_ID} is a literal placeholder. Stripe fills it in on redirect, and
            // the frontend can then post that id to /activate.
            String success = frontendBaseUrl + "/subscription/success?session_id={CHECKOUT_SESSION_ID}";
            String cancel = frontendBaseUrl + "/subscription/cancel";
            String url = subscriptionService.createCheckoutSession(u, plan, success, cancel);
            Map<String, String> body = new HashMap<>();
            body.put("url", url);
            rateLimiter.reset("subs:checkout", request.getRemoteAddr());
            return ResponseEntity.ok(body);
        } catch (IllegalArgumentException e) {
            // Existing codes such as not_found or plan pass through unchanged; only
            // StripeException is translated below.
            throw e;
        } catch (StripeException e) {
            throw new IllegalArgumentException("stripe");
        }
    }

    @PostMapping("/webhook")
    public ResponseEntity<?> webhook(@RequestBody String payload, @RequestHeader("Stripe-Signature") String signature) {
        try {
            // Without a secret the signature cannot be verified, so the request is refused.
            if (stripeWebhookSecret == null || stripeWebhookSecret.trim().isEmpty()) return ResponseEntity.status(400).build();
            // Verifies the Stripe-Signature header against the raw payload. The body must stay the
            // unparsed string for the signature to match, and a mismatch throws, which ends in
            // 400.
            Event event = Webhook.constructEvent(payload, signature, stripeWebhookSecret);
            // Event types other than checkout.session.completed are acknowledged with 200 and
            // otherwise ignored.
            if ("checkout.session.completed".equals(event.getType())) {
                EventDataObjectDeserializer deserializer = event.getDataObjectDeserializer();
                // getObject is empty when the event's API version does not match what the library
                // expects. In that case the event is acknowledged and nothing is activated.
                Optional<StripeObject> stripeObj = deserializer.getObject();
                if (stripeObj.isPresent() && stripeObj.get() instanceof Session) {
                    Session session = (Session) stripeObj.get();
                    String email = null;
                    // Prefers the email the customer entered at checkout and falls back to the
                    // customer email set on the session.
                    if (session.getCustomerDetails() != null && session.getCustomerDetails().getEmail() != null) {
                        email = session.getCustomerDetails().getEmail();
                    } else if (session.getCustomerEmail() != null) {
                        email = session.getCustomerEmail();
                    }
                    if (email != null && !email.trim().isEmpty()) {
                        Optional<User> uOpt = userRepository.findByEmail(email);
                        // If no user matches the email, nothing is activated. Errors from
                        // activateFromSession are caught here, so Stripe still receives 200.
                        uOpt.ifPresent(u -> {
                            try { subscriptionService.activateFromSession(u, session.getId()); } catch (Exception ignored) {}
                        });
                    }
                }
            }
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            // Any failure, including a signature that does not verify, produces 400.
            return ResponseEntity.status(400).build();
        }
    }

    @PostMapping("/activate")
    public ResponseEntity<?> activate(Principal principal, @RequestBody Map<String, String> body) throws StripeException {
        User u = userRepository.findByEmail(principal.getName()).orElse(null);
        if (u == null) throw new IllegalArgumentException("not_found");
        // A missing session_id becomes an empty string rather than null.
        String sessionId = body.getOrDefault("session_id", "");
        subscriptionService.activateFromSession(u, sessionId);
        // The plan is read from this same User instance after activation, so getPlan() must be
        // non-null at this point.
        return ResponseEntity.ok(Collections.singletonMap("plan", u.getPlan().name()));
    }
}
