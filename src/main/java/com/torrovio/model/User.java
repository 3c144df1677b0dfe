package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.SQLJoinTableRestriction;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * User of a business, synced from the server with the server's id. Signs in locally with a
 * BCrypt password or a 6-digit PIN (AuthService).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "users", indexes = {
    @Index(name = "users_business_id_foreign", columnList = "business_id")
})
public class User {

    // The server's id; nothing here assigns one, so it must be set before persist.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "user_type", length = 191)
    private String userType;

    @Column(name = "surname", length = 10)
    private String surname;

    @Column(name = "first_name", length = 191)
    private String firstName;

    @Column(name = "last_name", length = 191)
    private String lastName;

    @Column(name = "username", length = 191)
    private String username;

    @Column(name = "email", length = 191)
    private String email;

    // BCrypt hash
    @Column(name = "password", length = 191)
    private String password;

    // 6 digits, unique over all users
    @Column(name = "pin", length = 10)
    private String pin;

    @Column(name = "language", length = 7)
    private String language;

    @Column(name = "contact_no", length = 15)
    private String contactNo;

    // Written here; the business relation reads the same column
    @Column(name = "business_id")
    private Long businessId;

    // The builder starts at true; canLogin() treats null as false.
    @Column(name = "allow_login")
    @Builder.Default
    private Boolean allowLogin = true;

    // "active", "inactive" or "terminated"
    @Column(name = "status", length = 20)
    @Builder.Default
    private String status = "active";

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Eager: the session keeps the user outside any transaction
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "business_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Business business;

    // Read over model_has_roles, which ModelHasRole writes; the join columns are not written here
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "model_has_roles",
               joinColumns = @JoinColumn(name = "model_id", insertable = false, updatable = false),
               inverseJoinColumns = @JoinColumn(name = "role_id", insertable = false, updatable = false),
               foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT),
               inverseForeignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @SQLJoinTableRestriction("model_type LIKE '%User'")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @Builder.Default
    private List<Role> roles = new ArrayList<>();

    // createdAt is kept when the synced row brings one; updatedAt is reset to now.
    @PrePersist
    protected void onCreate() {
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Login is allowed when allow_login is set, the status is active (or unset) and the user is
     * not deleted.
     */
    public boolean canLogin() {
        // Boolean.TRUE.equals makes a null allowLogin deny login. A null status allows it, and
        // "Active" matches too.
        return Boolean.TRUE.equals(allowLogin)
                && (status == null || "active".equalsIgnoreCase(status))
                && deletedAt == null;
    }

    /**
     * True when a role's name without its "#businessId" suffix (or its full name) equals the given
     * name, ignoring case: hasRole("admin") matches "Admin#4".
     */
    public boolean hasRole(String roleName) {
        // A null name or role list never matches.
        if (roleName == null || roles == null) {
            return false;
        }
        // The full-name check lets a caller match one business's role exactly, as in "Admin#4".
        return roles.stream().anyMatch(r -> roleName.equalsIgnoreCase(r.getCleanName())
                || roleName.equalsIgnoreCase(r.getName()));
    }

    /**
     * Roles that belong to the business (Role.isForBusiness: name suffix and business_id).
     */
    public List<Role> getRolesForBusiness(Long businessId) {
        // A fresh list when there is nothing to filter, so callers get an empty list, never null.
        if (roles == null || businessId == null) {
            return new ArrayList<>();
        }
        return roles.stream().filter(r -> r.isForBusiness(businessId)).collect(Collectors.toList());
    }

    /**
     * Role names without their "#businessId" suffix.
     */
    public List<String> getRoleNames() {
        if (roles == null) {
            return new ArrayList<>();
        }
        // Roles whose clean name is null are dropped, so the list can be shorter than roles.
        return roles.stream().map(Role::getCleanName).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Surname, first and last name, the ones that are set, joined with spaces.
     */
    public String getFullName() {
        // Blank parts are skipped and each part is trimmed. With no name set the result is the
        // empty string, which getDisplayName() checks.
        return Stream.of(surname, firstName, lastName)
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .collect(Collectors.joining(" "));
    }

    /**
     * The full name; the username, then the email, when no name is set.
     */
    public String getDisplayName() {
        String fullName = getFullName();
        if (!fullName.isEmpty()) {
            return fullName;
        }
        // With a blank username and a null email this returns null.
        return username != null && !username.isBlank() ? username : email;
    }
}
