/*
 * Persists users and finds them by email, the key used for login and registration.
 */
package com.caldabex.repository;

import com.caldabex.domain.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByEmail(String email);

    boolean existsByEmail(String email);
}
