/*
 * Registers users, logs them in with tokens from JwtUtils and resets passwords through one-hour
 * reset tokens. Login goes through RateLimiterService under the key auth:login and the email, so
 * ten failures inside its window block that email, while a success clears the count. Password
 * reset takes two steps: requestReset stores a random UUID token with an expiry, then
 * resetPassword replaces the password and deletes the token.
 */
package com.caldabex.service;

import com.caldabex.domain.PasswordResetToken;
import com.caldabex.domain.Plan;
import com.caldabex.domain.User;
import com.caldabex.repository.PasswordResetTokenRepository;
import com.caldabex.repository.UserRepository;
import com.caldabex.security.JwtUtils;
import com.caldabex.security.RateLimiterService;

import java.time.Instant;
import java.util.UUID;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final JwtUtils jwtUtils;
    private final PasswordResetTokenRepository resetTokenRepository;
    private final RateLimiterService rateLimiter;

    public UserService(UserRepository userRepository, PasswordEncoder passwordEncoder, JwtUtils jwtUtils, PasswordResetTokenRepository resetTokenRepository, RateLimiterService rateLimiter) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        this.jwtUtils = jwtUtils;
        this.resetTokenRepository = resetTokenRepository;
        this.rateLimiter = rateLimiter;
    }

    @Transactional
    public User register(String email, String password, String name) {
        if (userRepository.existsByEmail(email)) {
            throw new IllegalArgumentException("email");
        }
        User u = new User(email, passwordEncoder.encode(password), name);
        return userRepository.save(u);
    }

    public String login(String email, String password) {
        // Runs before the lookup, so a blocked email fails with rate even when the password is
        // correct.
        rateLimiter.check("auth:login", email);
        // An unknown email also counts as a failure and throws the same login code as a wrong
        // password.
        User u = userRepository.findByEmail(email).orElseThrow(() -> {
            rateLimiter.recordFailure("auth:login", email);
            return new IllegalArgumentException("login");
        });
        if (!passwordEncoder.matches(password, u.getPassword())) {
            rateLimiter.recordFailure("auth:login", email);
            throw new IllegalArgumentException("login");
        }
        // The counter is cleared only after the token has been built, so a failure while building
        // the token leaves earlier failures counted.
        String token = jwtUtils.generateToken(u.getEmail());
        rateLimiter.reset("auth:login", email);
        return token;
    }

    public String requestReset(String email) {
        // Unknown emails fail with reset; the raw token is returned to the caller and the stored
        // row expires 3600 seconds from now.
        User u = userRepository.findByEmail(email).orElseThrow(() -> new IllegalArgumentException("reset"));
        String token = UUID.randomUUID().toString();
        PasswordResetToken t = new PasswordResetToken(token, u, Instant.now().plusSeconds(3600));
        resetTokenRepository.save(t);
        return token;
    }

    @Transactional
    public void resetPassword(String token, String newPassword) {
        PasswordResetToken t = resetTokenRepository.findByToken(token).orElseThrow(() -> new IllegalArgumentException("token"));
        // An expired token throws and stays stored; only a token used successfully is deleted.
        if (t.getExpiresAt().isBefore(Instant.now())) {
            throw new IllegalArgumentException("expired");
        }
        User u = t.getUser();
        // The new password is hashed the same way as at registration, so login's matches call
        // accepts it.
        u.setPassword(passwordEncoder.encode(newPassword));
        userRepository.save(u);
        resetTokenRepository.delete(t);
    }

    @Transactional
    public User updateProfile(User u, String name) {
        u.setName(name);
        return userRepository.save(u);
    }

    @Transactional
    public void updatePlan(User u, Plan plan) {
        u.setPlan(plan);
        userRepository.save(u);
    }
}
