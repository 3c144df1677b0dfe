package com.torrovio.service.auth;

import com.torrovio.model.Role;
import com.torrovio.model.User;
import com.torrovio.repository.UserRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private BCryptPasswordEncoder passwordEncoder;

    @Autowired
    private TokenManager tokenManager;

    // Authentication methods
    public User authenticateByEmail(String email, String password, Long businessId) {
        // An unknown email and a wrong password raise the same message, so the caller cannot tell
        // which check failed.
        User user = userRepository.findByEmail(email)
                .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));

        // The password check runs and saves updatedAt before business access is checked. A user
        // with the right password but no access to the business is still saved.
        authenticateUser(user, password);
        validateUserForBusiness(user, businessId);
        return user;
    }

    public User authenticateByUsername(String username, String password, Long businessId) {
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));

        authenticateUser(user, password);
        validateUserForBusiness(user, businessId);
        return user;
    }

    public User authenticateByPin(String pin, Long businessId) {
        // Looks the user up by PIN alone. setPin keeps PINs unique across all users, so at most
        // one match is expected.
        User user = userRepository.findByPin(pin)
                .orElseThrow(() -> new BadCredentialsException("Invalid PIN"));

        if (!user.canLogin()) {
            throw new BadCredentialsException("Account is inactive or login not allowed");
        }

        validateUserForBusiness(user, businessId);

        // Update last login time
        user.setUpdatedAt(LocalDateTime.now());
        userRepository.save(user);

        return user;
    }

    private void authenticateUser(User user, String password) {
        if (!user.canLogin()) {
            throw new BadCredentialsException("Account is inactive or login not allowed");
        }

        // A null or empty stored hash is rejected before matches() is called.
        if (user.getPassword() == null || user.getPassword().isEmpty()) {
            throw new BadCredentialsException("Password not set for this account");
        }

        if (!passwordEncoder.matches(password, user.getPassword())) {
            throw new BadCredentialsException("Invalid credentials");
        }

        // Update last login time
        user.setUpdatedAt(LocalDateTime.now());
        userRepository.save(user);
    }

    /**
     * Validates user access using user-centric role management
     * 
     * @param user       The authenticated user
     * @param businessId The target business ID, or null to check for accessible
     *                   businesses
     * @throws BadCredentialsException if user cannot access the specified business
     */
    private void validateUserForBusiness(User user, Long businessId) {
        // With no business chosen, only the primary business counts. Roles and superadmin are not
        // considered on this path.
        if (businessId == null) {
            // Business selection needed - user must have at least one business
            if (user.getBusinessId() == null) {
                throw new BadCredentialsException("User is not associated with any business");
            }
            return;
        }

        // Check if user has access to the specified business
        boolean hasAccess = false;

        // Check direct business association
        if (businessId.equals(user.getBusinessId())) {
            hasAccess = true;
        }

        // Check if user has business-specific roles
        List<Role> businessRoles = user.getRolesForBusiness(businessId);
        if (!businessRoles.isEmpty()) {
            hasAccess = true;
        }

        // Check if user is superadmin (can access all businesses)
        if (user.hasRole("superadmin")) {
            hasAccess = true;
        }

        // Access holds if any one applies: the user's primary business, a role for that business,
        // or superadmin.
        if (!hasAccess) {
            throw new BadCredentialsException("User does not have access to this business");
        }
    }

    // Password and PIN management
    public boolean changePassword(Long userId, String currentPassword, String newPassword, String pin) {
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException("User not found"));

        // A wrong current password returns false, while a wrong PIN throws.
        if (!passwordEncoder.matches(currentPassword, user.getPassword())) {
            return false;
        }

        // Verify PIN
        if (user.getPin() != null && !user.getPin().isEmpty()) {
            // A PIN is demanded only when the account has one. The match is exact string equality.
            if (pin == null || !pin.equals(user.getPin())) {
                throw new IllegalArgumentException("Invalid PIN");
            }
        }

        user.setPassword(passwordEncoder.encode(newPassword));
        user.setUpdatedAt(LocalDateTime.now());
        userRepository.save(user);

        return true;
    }

    public boolean setPin(Long userId, String password, String newPin) {
        // Needs exactly six ASCII digits. "012345" passes; "12345" and "12a456" fail.
        if (newPin == null || newPin.length() != 6 || !newPin.matches("\\d+")) {
            throw new IllegalArgumentException("PIN must be 6 digits");
        }

        User user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException("User not found"));

        if (!passwordEncoder.matches(password, user.getPassword())) {
            throw new IllegalArgumentException("Invalid password");
        }

        // PIN is global - check if it's already in use
        if (userRepository.existsByPinAndIdNot(newPin, userId)) {
            throw new IllegalArgumentException("PIN already in use");
        }

        user.setPin(newPin);
        user.setUpdatedAt(LocalDateTime.now());
        userRepository.save(user);

        return true;
    }

    public Set<String> getPermissions(User user, Long businessId) {
        Set<String> permissions = new HashSet<>();

        // Permissions come only from the user's primary business. Roles grant nothing here, so any
        // other business gives an empty set.
        if (businessId == null || !businessId.equals(user.getBusinessId())) {
            return permissions; // empty permissions
        }

        // Business owner
        permissions.add("BUSINESS_OWNER");
        return permissions;
    }

    /**
     * Get list of business IDs that user can access
     * 
     * @param user The user to check
     * @return List of business IDs user can access
     */
    public List<Long> getAvailableBusinesses(User user) {
        Set<Long> businesses = new HashSet<>();

        // Add user's primary business
        if (user.getBusinessId() != null) {
            businesses.add(user.getBusinessId());
        }

        // Add businesses from roles
        if (user.getRoles() != null) {
            user.getRoles().forEach(role -> {
                Long businessId = role.extractBusinessIdFromName();
                if (businessId != null) {
                    businesses.add(businessId);
                }
            });
        }

        // If user is superadmin, they can access all businesses
        if (user.hasRole("superadmin")) {
            // A superadmin gets null, not a list, and callers must read null as all businesses.
            // The set built above is discarded in that case.
            return null; // null means all businesses
        }

        // The set drops duplicates when a role names the primary business. The list order is not
        // defined.
        return new ArrayList<>(businesses);
    }

    public boolean isValidPinFormat(String pin) {
        // Same rule as setPin: exactly six digits.
        return pin != null && pin.matches("\\d{6}");
    }

    public BCryptPasswordEncoder getPasswordEncoder() {
        return passwordEncoder;
    }

    public void updateProfile(User currentUser) {

        log.info("User ID:{}", currentUser.getId());

        userRepository.save(currentUser);
    }

    /**
     * True only if a user other than ownerId already holds this PIN.
     */
    public boolean isPinTaken(String newPin, Long ownerId) {
        return userRepository.existsByPinAndIdNot(newPin, ownerId);

    }

    /**
     * Reflects the stored API token, not the local User session.
     */
    public boolean hasToken() {
        return tokenManager.isLoggedIn();
    }
}
