/*
 * Round-trips the printer and the last sync time through settings.properties in the data
 * directory, using fresh UtilService instances and no Spring context. The file's bytes are saved
 * first and written back afterwards, or the file is deleted if it did not exist.
 */
package com.torrovio.service.business;

import com.torrovio.util.PosConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilServiceTest {

    /** Settings written by one UtilService are read by a new one (the next start); a reset sync time is the epoch. */
    @Test
    void settingsSurviveNewInstance() throws Exception {
        Path file = PosConstants.getDataDir().toPath().resolve("settings.properties");
        byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            // Carries 500 nanoseconds, so the equality check shows the stored time keeps full
            // precision.
            LocalDateTime time = LocalDateTime.of(2025, 2, 3, 9, 30, 15, 500);
            UtilService first = new UtilService();
            first.setPrinter("tsync-printer");
            first.setLastSyncTime(time);
            UtilService next = new UtilService();
            assertEquals("tsync-printer", next.getPrinter());
            assertEquals(time, next.getLastSyncTimeInDate());
            next.resetLastSyncTime();
            // A third instance sees the reset, and the printer setting survives it.
            assertEquals(LocalDateTime.of(1970, 1, 1, 0, 0), new UtilService().getLastSyncTimeInDate());
            assertEquals("tsync-printer", new UtilService().getPrinter());
        } finally {
            if (before == null) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, before);
            }
        }
    }
}
