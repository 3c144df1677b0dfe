/*
 * Checks sign-in through the API client and what it keeps between starts. A wrong password is
 * refused, and a right one stores a token, the user and session.json. A second TokenManager built
 * from that file restores the same session. A revoked token is replaced by signing in again, and a
 * failed re-sign-in wipes everything. The steps share the autowired TokenManager and the session
 * file, so each stage depends on the state the one before it left.
 */
package com.torrovio.api.client;

import com.torrovio.PosTestBase;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.TokenManager;
import com.torrovio.util.PosConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class PosWebApiClientTest extends PosTestBase {

    @Autowired
    TokenManager tokenManager;
    @Autowired
    AuthService authService;

    /** J2: sign-in keeps token and user in session.json for the next start; a 401 re-signs in, a failed re-sign-in clears all. */
    @Test
    void authenticateKeepsSessionAndRevalidates() throws Exception {
        File session = new File(PosConstants.getDataDir(), "session.json");
        try {
            assertFalse(apiClient.authenticate("cashier", "wrong"));
            assertTrue(apiClient.authenticate("cashier", "cashier123"));
            assertTrue(authService.hasToken());
            assertEquals(2L, tokenManager.getCurrentUser().getId());
            assertTrue(session.exists());
            // The stored session must hold no plain-text copy of the password.
            assertThat(Files.readString(session.toPath())).doesNotContain("cashier123");

            TokenManager next = new TokenManager();
            // File storage is forced on the fresh instance, so init reads the session.json written
            // by the sign-in above.
            ReflectionTestUtils.setField(next, "tokenStorage", "file");
            next.init();
            assertEquals(tokenManager.getToken(), next.getToken());
            assertEquals("cashier", next.getUsername());
            assertEquals(2L, next.getCurrentUser().getId());

            String token = tokenManager.getToken();
            assertTrue(apiClient.validateToken(0));
            backOffice.revokeTokens();
            assertTrue(apiClient.validateToken(0));
            assertNotEquals(token, tokenManager.getToken());

            // Overwriting the remembered password makes the next automatic re-sign-in fail, which
            // drives the clear-all path.
            ReflectionTestUtils.setField(tokenManager, "password", "wrong");
            backOffice.revokeTokens();
            assertFalse(apiClient.validateToken(0));
            assertFalse(authService.hasToken());
            assertNull(tokenManager.getCurrentUser());
            assertFalse(session.exists());
        } finally {
            // Leaves the client signed in as admin whether or not an assertion above failed.
            assertTrue(apiClient.authenticate("admin", "admin123"));
        }
    }
}
