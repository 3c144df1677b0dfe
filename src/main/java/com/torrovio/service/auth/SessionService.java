/*
 * Holds the signed-in user's in-memory session: user, login time, chosen business and location,
 * login method and permission strings. login fills these fields, using AuthService for permissions
 * and the location repository for a default location, and logout clears them all. Role checks read
 * the stored User, while permission checks read the set, which setCurrentBusinessId recomputes
 * whenever the business changes. The fields live on one Spring component with no scope annotation,
 * so every caller shares a single session.
 */
package com.torrovio.service.auth;

import com.torrovio.model.Business;
import com.torrovio.model.BusinessLocation;
import com.torrovio.model.User;
import com.torrovio.repository.BusinessLocationRepository;
import com.torrovio.repository.BusinessRepository;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionService {

    @Autowired
    private AuthService authService;

    @Autowired
    private BusinessLocationRepository locationRepository;

    @Autowired
    private BusinessRepository businessRepository;

    /**
     * Name shown by getCurrentBusinessName when no business is selected or its ID has no matching
     * row.
     */
    private String APP_NAME = "Torrovio POS";

    private User currentUser = null;
    private LocalDateTime loginTime;
    private Set<String> permissions = new HashSet<>();
    private Long currentBusinessId;
    private Long currentLocationId;
    private String loginMethod;

    public void login(User user, Long businessId, String method) {
        this.currentUser = user;
        this.loginTime = LocalDateTime.now();
        this.currentBusinessId = businessId;
        this.loginMethod = method;

        // With a business, permissions come from AuthService, which grants BUSINESS_OWNER only
        // when the ID equals the user's own business. The first location returned becomes the
        // current one; an empty list leaves currentLocationId unchanged.
        if (businessId != null) {
            this.permissions = authService.getPermissions(user, businessId);
            List<BusinessLocation> locs = locationRepository.findByBusinessId(businessId);
            if (!locs.isEmpty()) {
                this.currentLocationId = locs.get(0).getId();
            }

        } else {
            businessId = user.getBusinessId();
            // Without a business, permissions are emptied and currentBusinessId stays null, so
            // getCurrentBusinessId falls back to the user's business.
            this.permissions = new HashSet<>();
        }
    }

    public void logout() {
        currentUser = null;
        loginTime = null;
        // Clears the set in place; getPermissions hands out copies, so sets already returned to
        // callers are unaffected.
        permissions.clear();
        currentBusinessId = null;
        currentLocationId = null;
        loginMethod = null;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public LocalDateTime getLoginTime() {
        return loginTime;
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public boolean hasAnyPermission(String... permissions) {
        for (String permission : permissions) {
            if (this.permissions.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPermissions() {
        return new HashSet<>(permissions);
    }

    public Long getCurrentBusinessId() {

        // Falls back to the user's own business while none is chosen; null when logged out.
        return currentBusinessId == null && currentUser != null ? currentUser.getBusinessId() : currentBusinessId;
    }

    public void setCurrentBusinessId(Long businessId) {
        this.currentBusinessId = businessId;
        if (currentUser != null) {
            // Recomputes permissions to match the new business; while logged out the set is left
            // as is.
            this.permissions = authService.getPermissions(currentUser, businessId);
        }
    }

    public void setCurrentLocationId(Long locationId) {
        this.currentLocationId = locationId;
    }

    public Long getUserLocationId() {
        return currentLocationId;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public Long getCurrentUserId() {
        return currentUser != null ? currentUser.getId() : null;
    }

    public String getCurrentUserName() {
        return currentUser != null ? currentUser.getDisplayName() : null;
    }

    public List<String> getCurrentUserRoles() {
        return currentUser != null ? currentUser.getRoleNames() : List.of();
    }

    public boolean isSuperAdmin() {
        return currentUser != null && currentUser.hasRole("superadmin");
    }

    public boolean isBusinessAdmin() {
        return currentUser != null && currentUser.hasRole("admin");
    }

    public boolean isCashier() {
        return currentUser != null && currentUser.hasRole("cashier");
    }

    public boolean isManager() {
        return currentUser != null && currentUser.hasRole("manager");
    }

    public String getSessionDuration() {
        if (loginTime == null)
            return "Not logged in";

        LocalDateTime now = LocalDateTime.now();
        // Hours are whole hours and minutes the remainder, so 125 minutes gives "02:05"; hours
        // above 99 print in full.
        long hours = Duration.between(loginTime, now).toHours();
        long minutes = Duration.between(loginTime, now).toMinutes() % 60;

        return String.format("%02d:%02d", hours, minutes);
    }

    public String getCurrentBusinessName() {
        // Reads the field, not getCurrentBusinessId, so the user's own business is not used as a
        // fallback here.
        if (currentBusinessId == null) {
            return APP_NAME;
        }

        return businessRepository.findById(currentBusinessId).map(Business::getName).orElse(APP_NAME);
    }
}
