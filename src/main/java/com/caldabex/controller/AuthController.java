/*
 * Exposes registration, login and password-reset endpoints under /auth and hands the credential
 * work to UserService. Login and reset-request follow the same pattern with the rate limiter,
 * keyed per client address. They check before the attempt and reset the counter after success.
 * When an IllegalArgumentException escapes, they record a failure and rethrow it so the global
 * handler builds the error response. Registration and the final reset step are not rate limited.
 */
package com.caldabex.controller;

import com.caldabex.domain.User;
import com.caldabex.dto.LoginRequest;
import com.caldabex.dto.RegisterRequest;
import com.caldabex.dto.ResetPasswordRequest;
import com.caldabex.security.RateLimiterService;
import com.caldabex.service.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auth")
public class AuthController {
    private final UserService userService;
    private final RateLimiterService rateLimiter;

    public AuthController(UserService userService, RateLimiterService rateLimiter) {
        this.userService = userService;
        this.rateLimiter = rateLimiter;
    }

    @PostMapping("/register")
    public ResponseEntity<?> register(@Valid @RequestBody RegisterRequest req) {
        User u = userService.register(req.getEmail(), req.getPassword(), req.getName());
        // Only the new user's id goes back to the client.
        return ResponseEntity.ok(Collections.singletonMap("id", u.getId()));
    }

    @PostMapping("/login")
    public ResponseEntity<?> login(HttpServletRequest request, @Valid @RequestBody LoginRequest req) {
        // rate limit per IP
        try {
            // The check comes first, so an address that is already blocked fails before any
            // credentials are looked up. If check itself throws an IllegalArgumentException, the
            // catch below records that as a failure too.
            rateLimiter.check("auth:login", request.getRemoteAddr());
            String token = userService.login(req.getEmail(), req.getPassword());
            // This line runs only after login has returned a token, and it clears this address's
            // history for this key.
            rateLimiter.reset("auth:login", request.getRemoteAddr());
            return ResponseEntity.ok(Collections.singletonMap("token", token));
        } catch (IllegalArgumentException e) {
            rateLimiter.recordFailure("auth:login", request.getRemoteAddr());
            // The exception is rethrown unchanged so GlobalExceptionHandler can map its message to
            // a status code.
            throw e;
        }
    }
    @PostMapping("/request-reset")
    public ResponseEntity<?> requestReset(HttpServletRequest request, @RequestBody Map<String, String> body) {
        try {
            rateLimiter.check("auth:reset", request.getRemoteAddr());
            // The body is a raw map with no validation, so a missing email key passes null to
            // requestReset.
            String email = body.get("email");
            String token = userService.requestReset(email);
            rateLimiter.reset("auth:reset", request.getRemoteAddr());
            return ResponseEntity.ok(Collections.singletonMap("token", token));
        } catch (IllegalArgumentException e) {
            // permitir também bloqueio explícito após falhas
            rateLimiter.recordFailure("auth:reset", request.getRemoteAddr());
            throw e;
        }
    }

    @PostMapping("/reset")
    public ResponseEntity<?> reset(@Valid @RequestBody ResetPasswordRequest req) {
        // Takes the token from requestReset plus a validated new password. Any
        // IllegalArgumentException goes straight to the global handler, with no rate limiting
        // here.
        userService.resetPassword(req.getToken(), req.getNewPassword());
        return ResponseEntity.ok().build();
    }
}
