/*
 * Checks the hardware manager against the pseudo-terminal peers that the shared test base sets up.
 * It reads the status text first, then does one test run and reads its effects back from the
 * scanner listener, the printer peer and the drawer peer.
 */
package com.torrovio.service.hardware;

import com.torrovio.PosTestBase;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class HardwareManagerTest extends PosTestBase {

    @Autowired
    HardwareManager hardware;

    /** J17: every device on its pseudo-terminal is up; the test run prints, kicks the drawer and scans. */
    @Test
    void statusAndTestOfAllDevices() throws Exception {
        assertEquals("Scanner: Connected\nPrinter: Connected\nCash Drawer: Connected\n", hardware.getHardwareStatus());

        // The queue lets the test block until the scanner's callback delivers a code.
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        Consumer<String> listener = heard::add;
        hardware.scannerService.addBarcodeListener(listener);
        // Both reads throw away bytes already waiting, so the reads after the test run see only
        // what that run wrote.
        readPeer(printerPeer);
        readPeer(drawerPeer);
        try {
            hardware.testAllHardware();
            assertEquals("TEST123456", heard.poll(5, TimeUnit.SECONDS));
        } finally {
            // Platform.runLater queues the removal onto the JavaFX application thread instead of
            // running it here.
            Platform.runLater(() -> hardware.scannerService.removeBarcodeListener(listener));
        }
        assertThat(new String(readPeer(printerPeer), StandardCharsets.ISO_8859_1)).contains("PRINTER TEST", "Test completed successfully");
        assertArrayEquals(CashDrawerServiceTest.PULSE_1, readPeer(drawerPeer));
        assertEquals("Closed", hardware.cashDrawerService.getDrawerStatus());
    }
}
