/*
 * Configures stateless HTTP security: three paths are open to anyone, every other request needs
 * the authentication that JwtAuthFilter sets, and unauthenticated calls get a bare 401. It also
 * provides the BCrypt password encoder bean.
 */
package com.caldabex.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfig {
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtUtils jwtUtils) throws Exception {
        // With a stateless session policy nothing keeps authentication between requests, so each
        // call must send its bearer token, and CSRF protection is off. The auth endpoints, the
        // client download and the Stripe webhook need no token; the tests show the webhook is
        // checked by its signature instead. HttpStatusEntryPoint answers 401 with no login page or
        // redirect. JwtAuthFilter sits before the username-password filter so the context is
        // filled before authorization runs.
        return http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/auth/**", "/app/download", "/subscriptions/webhook").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(new JwtAuthFilter(jwtUtils), UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
