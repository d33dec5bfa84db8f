/*
 * Carries a reset token and the new password, both required to be non-blank.
 */
package com.caldabex.dto;

import jakarta.validation.constraints.NotBlank;

public class ResetPasswordRequest {
    @NotBlank
    private String token;
    @NotBlank
    private String newPassword;

    public String getToken() { return token; }
    public String getNewPassword() { return newPassword; }
}
