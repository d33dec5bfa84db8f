/*
 * Creates Stripe checkout sessions for paid plans and, once a session has completed, reads the
 * price of its first line item to set the user's plan and store the Stripe customer and
 * subscription ids. Both Stripe calls first set the global API key and base URL from injected
 * configuration. The price and plan mapping works both ways: PREMIUM uses the premium price and
 * every other plan uses the pro price, while on return the premium price id maps to PREMIUM and
 * any other id maps to PRO.
 */
package com.caldabex.service;

import com.caldabex.domain.Plan;
import com.caldabex.domain.User;
import com.caldabex.repository.UserRepository;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.LineItemCollection;
import com.stripe.model.checkout.Session;
import com.stripe.param.checkout.SessionCreateParams;
import com.stripe.param.checkout.SessionListLineItemsParams;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionService {

    private final UserRepository userRepository;

    @Value("${stripe.secretKey}")
    private String stripeSecretKey;
    @Value("${stripe.price.pro}")
    private String pricePro;
    @Value("${stripe.price.premium}")
    private String pricePremium;
    @Value("${stripe.apiBase}")
    private String stripeApiBase;

    public SubscriptionService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Returns the hosted checkout URL for a single-quantity subscription. A missing secret key or
     * a missing price fails with stripe_config before Stripe is called; passing FREE checks out
     * the pro price.
     */
    public String createCheckoutSession(User user, Plan plan, String successUrl, String cancelUrl) throws StripeException {
        if (stripeSecretKey == null || stripeSecretKey.trim().isEmpty()) {
            throw new IllegalArgumentException("stripe_config");
        }
        Stripe.apiKey = stripeSecretKey;
        Stripe.overrideApiBase(stripeApiBase);
        String price = plan == Plan.PREMIUM ? pricePremium : pricePro;
        if (price == null || price.trim().isEmpty()) {
            throw new IllegalArgumentException("stripe_config");
        }
        SessionCreateParams.Builder builder = SessionCreateParams.builder()
                .setMode(SessionCreateParams.Mode.SUBSCRIPTION)
                .setSuccessUrl(successUrl)
                .setCancelUrl(cancelUrl)
                .addLineItem(SessionCreateParams.LineItem.builder().setQuantity(1L).setPrice(price).build());
        // A user with a stored Stripe customer id is attached to that customer; otherwise only the
        // email is passed to the session.
        if (user.getStripeCustomerId() != null) {
            builder.setCustomer(user.getStripeCustomerId());
        } else {
            builder.setCustomerEmail(user.getEmail());
        }
        Session session = Session.create(builder.build());
        return session.getUrl();
    }

    public void applyPlan(User user, Plan plan) {
        user.setPlan(plan);
        userRepository.save(user);
    }

    /**
     * Assumes the caller has matched the session to this user; the plan is decided by the
     * session's price, not by any plan argument.
     */
    public void activateFromSession(User user, String sessionId) throws StripeException {
        Stripe.apiKey = stripeSecretKey;
        Stripe.overrideApiBase(stripeApiBase);
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("session");
        }
        Session session = Session.retrieve(sessionId);
        // String.valueOf turns a null status into the text null, so it fails the same way as any
        // status other than complete.
        if (session == null || !"complete".equalsIgnoreCase(String.valueOf(session.getStatus()))) {
            throw new IllegalArgumentException("status");
        }
        // Only the first line item is read, matching the single item that createCheckoutSession
        // adds.
        SessionListLineItemsParams params = SessionListLineItemsParams.builder().setLimit(1L).build();
        LineItemCollection items = session.listLineItems(params);
        String usedPrice = !items.getData().isEmpty() && items.getData().get(0).getPrice() != null
                ? items.getData().get(0).getPrice().getId()
                : null;
        if (usedPrice == null) {
            throw new IllegalArgumentException("price");
        }
        String cust = session.getCustomer();
        // Blank or missing ids leave the user's previously stored values untouched.
        if (cust != null && !cust.trim().isEmpty()) {
            user.setStripeCustomerId(cust);
        }
        String sub = session.getSubscription();
        if (sub != null && !sub.trim().isEmpty()) {
            user.setStripeSubscriptionId(sub);
        }
        // Any price id other than the configured premium one, including an unexpected one, results
        // in PRO.
        Plan plan = usedPrice.equals(pricePremium) ? Plan.PREMIUM : Plan.PRO;
        applyPlan(user, plan);
    }
}
