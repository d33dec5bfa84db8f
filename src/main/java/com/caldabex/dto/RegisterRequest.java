/*
 * Holds registration input: a required, well-formed email, a required password, and a name that
 * may be null.
 */
package com.caldabex.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

public class RegisterRequest {
    @NotBlank
    @Email
    private String email;
    @NotBlank
    private String password;
    private String name;

    public String getEmail() { return email; }
    public String getPassword() { return password; }
    public String getName() { return name; }
}
