/*
 * Subscription tiers: FREE carries usage limits, PRO and PREMIUM are bought through checkout.
 */
package com.caldabex.domain;

public enum Plan {
    FREE,
    PRO,
    PREMIUM
}
