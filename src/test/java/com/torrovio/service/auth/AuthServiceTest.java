/*
 * Tests local sign-in, session state, password and PIN changes, and permission and business lookup
 * through AuthService and SessionService. Before each test the back-office data is synced and two
 * users are saved with fixed ids, along with their roles and role links. Tests also use the synced
 * cashier user, whose PIN is 123456. The session tests log out at the end so later tests start
 * signed out.
 */
package com.torrovio.service.auth;

import com.torrovio.PosTestBase;
import com.torrovio.model.ModelHasRole;
import com.torrovio.model.Role;
import com.torrovio.model.User;
import com.torrovio.repository.BusinessLocationRepository;
import com.torrovio.repository.BusinessRepository;
import com.torrovio.repository.ModelHasRoleRepository;
import com.torrovio.repository.RoleRepository;
import com.torrovio.repository.UserRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;

import static org.junit.jupiter.api.Assertions.*;

class AuthServiceTest extends PosTestBase {

    @Autowired
    AuthService auth;
    @Autowired
    SessionService session;
    @Autowired
    UserRepository users;
    @Autowired
    RoleRepository roles;
    @Autowired
    ModelHasRoleRepository roleLinks;
    @Autowired
    BusinessLocationRepository locations;
    @Autowired
    BusinessRepository businesses;

    private User owner, superUser;

    /** Fresh users: tauth-owner of business 1 with role cashier#9100, tauth-super with no business and superadmin. */
    @BeforeEach
    void saveUsers() throws Exception {
        syncFromBackOffice();
        // Both roles carry the #9100 suffix and business 9100, which differs from the owner's
        // business 1.
        roles.save(Role.builder().id(9100L).name("cashier#9100").businessId(9100L).build());
        roles.save(Role.builder().id(9101L).name("superadmin#9100").businessId(9100L).build());
        owner = saveUser(9100L, "tauth-owner", 1L, "910000", 9100L);
        superUser = saveUser(9101L, "tauth-super", null, null, 9101L);
    }

    private User saveUser(Long id, String name, Long businessId, String pin, Long roleId) {
        // Passwords are hashed with the service's own encoder so sign-in can verify them; each
        // password is the username followed by "-pw".
        users.save(User.builder().id(id).username(name).email(name + "@example.test").pin(pin)
                .password(auth.getPasswordEncoder().encode(name + "-pw")).businessId(businessId).build());
        // The link joins the user to the role through model type "App\User" and the user id as
        // model id.
        roleLinks.save(ModelHasRole.builder().roleId(roleId).modelType("App\\User").modelId(id).build());
        return users.findById(id).orElseThrow();
    }

    /** J3: password, e-mail or PIN sign-in for the own business, a business of a role, any as superadmin; BadCredentialsException otherwise. */
    @Test
    void signInLocally() {
        // The owner signs in for its own business 1 and, through its role, for business 9100.
        assertEquals(9100L, auth.authenticateByUsername("tauth-owner", "tauth-owner-pw", 1L).getId());
        assertEquals(9100L, auth.authenticateByEmail("tauth-owner@example.test", "tauth-owner-pw", 9100L).getId());
        // With a null business id the PIN alone is enough.
        assertEquals(9100L, auth.authenticateByPin("910000", null).getId());
        // Business 9199 appears nowhere in tauth-super's data, yet the superadmin role lets it in.
        assertEquals(9101L, auth.authenticateByUsername("tauth-super", "tauth-super-pw", 9199L).getId());
        // 123456 is the synced cashier's PIN.
        assertEquals("cashier", auth.authenticateByPin("123456", 1L).getUsername());
        assertEquals(List.of("Cashier"), users.findByUsername("cashier").orElseThrow().getRoleNames());

        assertThrows(BadCredentialsException.class, () -> auth.authenticateByUsername("tauth-owner", "wrong", 1L));
        // 9199 is neither the owner's business nor in its role names, so sign-in is refused.
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByUsername("tauth-owner", "tauth-owner-pw", 9199L));
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByPin("910000", 9199L));
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByEmail("nobody@example.test", "x", 1L));
        // Even the superadmin is refused for password sign-in without a business id.
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByUsername("tauth-super", "tauth-super-pw", null));
        // An inactive status blocks both password and PIN sign-in.
        owner.setStatus("inactive");
        users.save(owner);
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByUsername("tauth-owner", "tauth-owner-pw", 1L));
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByPin("910000", 1L));
    }

    /** J3: the session keeps user, business, its first location, permissions, roles and name until logout. */
    @Test
    void sessionLoginLogout() {
        session.login(auth.authenticateByPin("910000", 1L), 1L, "pin");
        assertEquals(9100L, session.getCurrentUserId());
        assertEquals(1L, session.getCurrentBusinessId());
        // The session location is the first location listed for business 1.
        assertEquals(locations.findByBusinessId(1L).get(0).getId(), session.getUserLocationId());
        assertEquals(Set.of("BUSINESS_OWNER"), session.getPermissions());
        assertTrue(session.hasAnyPermission("NONE", "BUSINESS_OWNER"));
        // isCashier follows from the cashier#9100 role, and the role is reported without its
        // suffix.
        assertTrue(session.isCashier());
        assertFalse(session.isBusinessAdmin() || session.isSuperAdmin() || session.isManager());
        assertEquals(List.of("cashier"), session.getCurrentUserRoles());
        assertEquals(businesses.findById(1L).orElseThrow().getName(), session.getCurrentBusinessName());
        // Right after login the duration reads "00:00".
        assertEquals("00:00", session.getSessionDuration());
        // Switching the session to business 9100 drops BUSINESS_OWNER, which the owner holds only
        // in business 1.
        session.setCurrentBusinessId(9100L);
        assertFalse(session.hasPermission("BUSINESS_OWNER"));

        session.logout();
        assertFalse(session.isLoggedIn());
        // Logout also clears the location, and the duration then reads "Not logged in".
        assertNull(session.getUserLocationId());
        assertEquals("Not logged in", session.getSessionDuration());

        session.login(superUser, null, "password");
        assertTrue(session.isSuperAdmin());
        assertTrue(session.getPermissions().isEmpty());
        // With no business the name falls back to "Torrovio POS"; choosing business 1 then gives
        // that business's name.
        assertEquals("Torrovio POS", session.getCurrentBusinessName());
        session.setCurrentBusinessId(1L);
        assertEquals(businesses.findById(1L).orElseThrow().getName(), session.getCurrentBusinessName());
        session.logout();
    }

    /** J4: password change checks the current password and the PIN; a PIN must be 6 digits, unique, and set with the password. */
    @Test
    void passwordAndPin() {
        // A wrong current password returns false, while a refused PIN throws.
        assertFalse(auth.changePassword(9100L, "wrong", "tauth-new-pw", "910000"));
        assertThrows(IllegalArgumentException.class, () -> auth.changePassword(9100L, "tauth-owner-pw", "tauth-new-pw", "000000"));
        assertThrows(IllegalArgumentException.class, () -> auth.changePassword(9100L, "tauth-owner-pw", "tauth-new-pw", null));
        // Keeping the owner's current PIN 910000 is accepted.
        assertTrue(auth.changePassword(9100L, "tauth-owner-pw", "tauth-new-pw", "910000"));
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByUsername("tauth-owner", "tauth-owner-pw", 1L));
        assertEquals(9100L, auth.authenticateByUsername("tauth-owner", "tauth-new-pw", 1L).getId());
        assertTrue(auth.changePassword(9101L, "tauth-super-pw", "tauth-new-pw", null));

        assertTrue(auth.isValidPinFormat("910001"));
        // Too short, too long, a letter and null each fail the format check, and setPin throws for
        // each.
        for (String bad : new String[] {"12345", "1234567", "12a456", null}) {
            assertFalse(auth.isValidPinFormat(bad));
            assertThrows(IllegalArgumentException.class, () -> auth.setPin(9100L, "tauth-new-pw", bad));
        }
        assertThrows(IllegalArgumentException.class, () -> auth.setPin(9100L, "wrong", "910001"));
        // isPinTaken skips the given user's own PIN: 123456 is the cashier's and blocks, while
        // 910000 is user 9100's own.
        assertTrue(auth.isPinTaken("123456", 9100L));
        assertFalse(auth.isPinTaken("910000", 9100L));
        assertThrows(IllegalArgumentException.class, () -> auth.setPin(9100L, "tauth-new-pw", "123456"));
        assertTrue(auth.setPin(9100L, "tauth-new-pw", "910001"));
        // After the change the new PIN signs in and the old one is refused.
        assertEquals(9100L, auth.authenticateByPin("910001", 1L).getId());
        assertThrows(BadCredentialsException.class, () -> auth.authenticateByPin("910000", 1L));
    }

    /** J4: profile saved with its role links; permissions only in the own business; businesses from own and role names, all for superadmin. */
    @Test
    void profilePermissionsAndBusinesses() {
        owner.setFirstName("tauth-First");
        auth.updateProfile(owner);
        User saved = users.findById(9100L).orElseThrow();
        // With the first name set, the display name is that first name.
        assertEquals("tauth-First", saved.getDisplayName());
        assertEquals(List.of("cashier"), saved.getRoleNames());

        assertEquals(Set.of("BUSINESS_OWNER"), auth.getPermissions(owner, 1L));
        assertTrue(auth.getPermissions(owner, 9100L).isEmpty());
        assertTrue(auth.getPermissions(owner, null).isEmpty());
        // The owner's businesses are its own business 1 plus 9100 from its role name; the
        // superuser gets null.
        assertEquals(Set.of(1L, 9100L), new HashSet<>(auth.getAvailableBusinesses(owner)));
        assertNull(auth.getAvailableBusinesses(superUser));
    }
}
