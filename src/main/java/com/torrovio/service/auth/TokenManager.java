/*
 * Keeps the API login result (access token, returned user record, username and password) in
 * memory. When token storage is "file", it also mirrors this to session.json in the app data
 * directory. The file is read once after injection, rewritten by setTokens and deleted by
 * clearTokens; other storage settings keep everything in memory only. isLoggedIn depends only on
 * the token. I/O errors during save and load are logged and swallowed, so the in-memory state
 * stays usable.
 */
package com.torrovio.service.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torrovio.api.dto.response.AuthResponse;
import com.torrovio.model.dto.api.LoginDto;
import com.torrovio.util.PosConstants;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TokenManager {

    private static final Logger log = LoggerFactory.getLogger(TokenManager.class);

    /**
     * Defaults to "file"; any other value disables every file read, write and delete.
     */
    @Value("${pos.auth.token-storage:file}")
    private String tokenStorage;

    private String accessToken;
    public LoginDto currentUser;
    private String username;
    private String password;

    // Storage paths
    private static final String TOKEN_FILE = "session.json";
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Indented JSON keeps session.json readable; the storage setting is not injected yet here, so
     * loading waits for init.
     */
    public TokenManager() {
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Runs after field injection, so tokenStorage holds its configured value when checked.
     */
    @PostConstruct
    public void init() {
        if ("file".equals(tokenStorage)) {
            loadTokenFromFile();
        }

    }

    // Token management
    public void setTokens(AuthResponse authResponse, String username, String password) {
        this.currentUser = authResponse.getUser();
        // The access token is taken from the returned user record, so both stay in step.
        this.accessToken = this.currentUser.getToken();
        this.username = username;
        this.password = password;

        if ("file".equals(tokenStorage)) {
            saveTokenToFile();
        }

    }

    public String getToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public LoginDto getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        // A blank or whitespace-only token counts as logged out.
        return accessToken != null && !accessToken.trim().isEmpty();
    }

    public void clearTokens() {
        accessToken = null;
        currentUser = null;
        username = null;
        password = null;

        if ("file".equals(tokenStorage)) {
            deleteTokenFile();
        }

    }

    // File storage implementation
    private void saveTokenToFile() {
        try {
            Map<String, Object> tokenData = new HashMap<>();
            // The password is not written, so a session restored from a file written here has a
            // null password.
            tokenData.put("accessToken", accessToken);
            tokenData.put("username", username);

            if (currentUser != null) {
                Map<String, Object> userData = new HashMap<>();
                userData.put("id", currentUser.getId());
                userData.put("name", currentUser.getName());
                userData.put("email", currentUser.getEmail());

                userData.put("token", currentUser.getToken());
                tokenData.put("currentUser", userData);
            }

            // FileWriter creates or overwrites the file; an IOException is only logged, so the
            // caller carries on with the in-memory tokens.
            File tokenFile = new File(getAppDataDir(), TOKEN_FILE);
            try (FileWriter writer = new FileWriter(tokenFile)) {
                objectMapper.writeValue(writer, tokenData);
            }

            log.info("Session saved successfully to: {}", tokenFile.getAbsolutePath());

        } catch (IOException e) {
            log.error("Failed to save session to JSON file", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadTokenFromFile() {
        File tokenFile = new File(getAppDataDir(), TOKEN_FILE);

        // A missing file leaves every field null.
        if (!tokenFile.exists()) {
            log.info("Session file not found at: {}", tokenFile.getAbsolutePath());
            return;
        }

        try (FileReader reader = new FileReader(tokenFile)) {
            Map<String, Object> tokenData = objectMapper.readValue(reader, new TypeReference<Map<String, Object>>() {
            });

            // Absent keys read as null; the casts assume these values were written as strings.
            this.accessToken = (String) tokenData.get("accessToken");
            this.username = (String) tokenData.get("username");
            this.password = (String) tokenData.get("password");

            if (tokenData.containsKey("currentUser")) {
                Map<String, Object> userData = (Map<String, Object>) tokenData.get("currentUser");
                currentUser = new LoginDto();
                // Jackson may read the ID as Integer or Long, so it goes through toString before
                // Long.valueOf.
                currentUser.setId(Long.valueOf(userData.get("id").toString()));
                currentUser.setName((String) userData.get("name"));
                currentUser.setEmail((String) userData.get("email"));

                currentUser.setToken((String) userData.get("token"));
            }

            log.info("Session loaded successfully from: {}", tokenFile.getAbsolutePath());

        } catch (IOException e) {
            log.error("Failed to load session from JSON file", e);
        }
    }

    private void deleteTokenFile() {
        File tokenFile = new File(getAppDataDir(), TOKEN_FILE);
        if (tokenFile.exists()) {
            // A failed delete is only logged, so the old session file may be loaded on the next
            // start even though memory is already cleared.
            boolean deleted = tokenFile.delete();
            if (deleted) {
                log.info("Session file deleted: {}", tokenFile.getAbsolutePath());
            } else {
                log.warn("Failed to delete session file: {}", tokenFile.getAbsolutePath());
            }
        }
    }

    /**
     * Single source of the directory, so save, load and delete all use the same path.
     */
    private File getAppDataDir() {
        return PosConstants.getDataDir();
    }

}
