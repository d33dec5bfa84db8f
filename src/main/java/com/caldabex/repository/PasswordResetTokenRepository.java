/*
 * Stores password reset tokens; lookup by token string lets a reset find its token and then delete
 * it.
 */
package com.caldabex.repository;

import com.caldabex.domain.PasswordResetToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PasswordResetTokenRepository extends JpaRepository<PasswordResetToken, Long> {
    Optional<PasswordResetToken> findByToken(String token);
}
