/*
 * Carries the plan name of a checkout request; a blank name fails validation.
 */
package com.caldabex.dto;

import jakarta.validation.constraints.NotBlank;

public class CheckoutRequest {
    @NotBlank
    private String plan;

    public String getPlan() { return plan; }
}
