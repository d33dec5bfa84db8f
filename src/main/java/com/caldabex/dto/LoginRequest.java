/*
 * Holds login credentials. Once validated, the email must be non-blank and well-formed, and the
 * password non-blank.
 */
package com.caldabex.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

public class LoginRequest {
    @NotBlank
    @Email
    private String email;
    @NotBlank
    private String password;

    public String getEmail() { return email; }
    public String getPassword() { return password; }
}
