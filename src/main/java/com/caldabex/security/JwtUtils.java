/*
 * Issues and checks HS256-signed JWTs whose subject is a user's email. The key is built once from
 * the configured secret, and the token lifetime in milliseconds comes from configuration.
 */
package com.caldabex.security;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtUtils {
    private final SecretKey key;
    private final long expirationMs;

    public JwtUtils(@Value("${jwt.secret}") String secret, @Value("${jwt.expirationMs}") long expirationMs) {
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so the secret needs at least 32
        // UTF-8 bytes or the bean fails to build at startup.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMs = expirationMs;
    }

    public String generateToken(String email) {
        Date now = new Date();
        return Jwts.builder()
                .subject(email)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expirationMs))
                .signWith(key, Jwts.SIG.HS256)
                .compact();
    }

    public String getSubject(String token) {
        // Verifies the signature and the expiry. Failures throw JwtException subtypes, and a null
        // or empty token throws IllegalArgumentException; these are the two kinds JwtAuthFilter
        // catches.
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload().getSubject();
    }
}
