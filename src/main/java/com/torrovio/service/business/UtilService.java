package com.torrovio.service.business;

import com.torrovio.util.PosConstants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Settings kept between runs in settings.properties under the data directory: loaded at
 * construction and written again on each change.
 */
@Service
public class UtilService {

    private static final Logger log = LoggerFactory.getLogger(UtilService.class);

    private static final String SETTINGS_FILE = "settings.properties";
    private static final String SYNC_INTERVAL = "sync.interval";
    private static final String AUTO_SYNC = "sync.auto";
    private static final String LAST_SYNC_TIME = "sync.last-time";
    private static final String PRINTER = "printer";
    private static final String RECEIPT_TEMPLATE = "template.receipt";
    private static final String INVOICE_TEMPLATE = "template.invoice";
    private static final String QUOTE_TEMPLATE = "template.quote";

    /**
     * Minutes.
     */
    private static final int DEFAULT_SYNC_INTERVAL = 30;

    /**
     * Only the scheme and authority of this URL are used by makeUrlFromBase; its path is dropped.
     */
    @Value("${pos.api.base-url:https://pos.vendor.example/connector/api}")
    private String baseUrl;

    /**
     * Resolved once when the instance is built, before the constructor body loads it.
     */
    private final File settingsFile = new File(PosConstants.getDataDir(), SETTINGS_FILE);
    private final Properties settings = new Properties();

    /**
     * A missing file leaves the settings empty, so every getter gives its default. A read error is
     * logged, not thrown, and the service starts with whatever was read.
     */
    public UtilService() {
        if (settingsFile.exists()) {
            try (FileReader reader = new FileReader(settingsFile)) {
                settings.load(reader);
            } catch (IOException e) {
                log.error("Failed to load settings from {}", settingsFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Sync interval in minutes; a missing, unreadable or non-positive value gives the default.
     */
    public int getSyncInterval() {
        try {
            // A missing key becomes "", which parseInt rejects, so the catch gives the default;
            // "0" or "-5" also give 30.
            int interval = Integer.parseInt(settings.getProperty(SYNC_INTERVAL, ""));
            return interval > 0 ? interval : DEFAULT_SYNC_INTERVAL;
        } catch (NumberFormatException e) {
            return DEFAULT_SYNC_INTERVAL;
        }
    }

    /** Auto sync is on unless the setting says false. */
    public boolean getAutoSync() {
        // Only "true" in any case turns it on; once the key is present, any other text such as
        // "yes" turns auto sync off.
        return Boolean.parseBoolean(settings.getProperty(AUTO_SYNC, "true"));
    }

    /**
     * Null removes the key. The value is the ISO text from toString, e.g. "2024-01-15T10:30",
     * which getLastSyncTimeInDate parses back.
     */
    public void setLastSyncTime(LocalDateTime time) {
        set(LAST_SYNC_TIME, time == null ? null : time.toString());
    }

    /** The last sync time, or null when none is recorded. */
    public LocalDateTime getLastSyncTimeInDate() {
        String value = settings.getProperty(LAST_SYNC_TIME);
        try {
            // A value that no longer parses is logged and treated as no recorded sync.
            return value == null || value.isBlank() ? null : LocalDateTime.parse(value);
        } catch (Exception e) {
            log.warn("Invalid last sync time: {}", value);
            return null;
        }
    }

    /** Sets the sync time back to the epoch, so that the next upload resends every local change. */
    public void resetLastSyncTime() {
        // A local date-time with no zone, matching what setLastSyncTime stores.
        setLastSyncTime(LocalDateTime.of(1970, 1, 1, 0, 0));
    }

    public String getPrinter() {
        return settings.getProperty(PRINTER);
    }

    public void setPrinter(String printer) {
        set(PRINTER, printer);
    }

    /** Template ids are 0 when none is chosen. */
    public Long getReceiptTemplate() {
        return getLong(RECEIPT_TEMPLATE);
    }

    public Long getInvoiceTemplate() {
        return getLong(INVOICE_TEMPLATE);
    }

    public Long getQuoteTemplate() {
        return getLong(QUOTE_TEMPLATE);
    }

    /**
     * The Implementation-Version of the jar manifest; "0.0.0" when run from classes.
     */
    public String getVersion() {
        // Read from the manifest of the jar that holds this class; null when the classes are not
        // packaged.
        String version = getClass().getPackage().getImplementationVersion();
        return version != null ? version : "0.0.0";
    }

    /**
     * Builds a URL on the back-office host: for a base of http://host:8080/connector/api and
     * "uploads/a.png" it gives http://host:8080/uploads/a.png.
     */
    public String makeUrlFromBase(String path) {
        URI base = URI.create(baseUrl);
        // One leading slash is dropped so the result has no "//" after the authority.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return base.getScheme() + "://" + base.getRawAuthority() + "/" + relative;
    }

    private Long getLong(String key) {
        try {
            // A missing key reads as "0"; a blank or non-numeric value fails to parse and also
            // gives 0.
            return Long.parseLong(settings.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Synchronized so two changes don't write the file at the same time. Each change rewrites the
     * whole file with every key; store also writes a date comment line.
     */
    private synchronized void set(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, value);
        }
        try (FileWriter writer = new FileWriter(settingsFile)) {
            settings.store(writer, "Torrovio POS settings");
        } catch (IOException e) {
            log.error("Failed to save settings to {}", settingsFile.getAbsolutePath(), e);
        }
    }
}
