/*
 * Reads a bearer token from the Authorization header on each request. When JwtUtils accepts it,
 * the filter marks the request authenticated, with the token's subject email as principal and no
 * authorities. A missing, malformed, expired or badly signed token leaves the context empty, so
 * the request goes on anonymous and SecurityConfig decides whether to refuse it.
 */
package com.caldabex.security;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthFilter extends OncePerRequestFilter {
    private final JwtUtils jwtUtils;

    public JwtAuthFilter(JwtUtils jwtUtils) {
        this.jwtUtils = jwtUtils;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith("Bearer ")) {
            try {
                // Seven characters drop the prefix Bearer and its trailing space.
                String email = jwtUtils.getSubject(header.substring(7));
                // The three-argument constructor marks the authentication as authenticated. Its
                // getName returns the email string, which is what controllers read from Principal.
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(email, null, Collections.emptyList()));
            } catch (JwtException | IllegalArgumentException e) {
                // an invalid or expired token leaves the request anonymous
            }
        }
        chain.doFilter(request, response);
    }
}
