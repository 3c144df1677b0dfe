/*
 * Spring Data JPA lookups of User rows by email, username or PIN, plus a PIN uniqueness check.
 */
package com.torrovio.repository;

import com.torrovio.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByEmail(String email);
    Optional<User> findByUsername(String username);
    /**
     * Throws if more than one user holds the PIN.
     */
    Optional<User> findByPin(String pin);
    
    // Check if PIN already exists for another user
    boolean existsByPinAndIdNot(String pin, Long userId);
}
