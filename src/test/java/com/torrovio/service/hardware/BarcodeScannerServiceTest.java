/*
 * Exercises BarcodeScannerService through both of its inputs. Bytes written to the scanner's pty
 * peer cover serial mode, and synthetic JavaFX KEY_PRESSED events cover keyboard-wedge mode. Codes
 * are collected in two queues, one fed by a listener and one by the callback. Reads wait up to
 * five seconds, so a missing code fails as null instead of hanging. Each test removes its
 * listener, and restores any mode or suffix it changed, in finally.
 */
package com.torrovio.service.hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.torrovio.PosTestBase;
import com.torrovio.service.hardware.BarcodeScannerService.BarcodeType;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

class BarcodeScannerServiceTest extends PosTestBase {

    @Autowired
    BarcodeScannerService scanner;

    /**
     * Kept apart so the listener path and the callback path are asserted on their own.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>(), called = new LinkedBlockingQueue<>();
    /**
     * One stored reference, so the same object that was added can be removed later.
     */
    private final Consumer<String> listener = heard::add;

    private String next(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Presses each character as its own event with the character as its text, then an end key with
     * empty text. The end event is returned so its consumed flag can be checked.
     */
    private KeyEvent type(String keys, KeyCode end) {
        for (char c : keys.toCharArray()) {
            String s = String.valueOf(c);
            scanner.handleKeyPress(new KeyEvent(KeyEvent.KEY_PRESSED, "", s, KeyCode.getKeyCode(s), false, false, false, false));
        }
        KeyEvent last = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", end, false, false, false, false);
        scanner.handleKeyPress(last);
        return last;
    }

    private void scanSerial(String data) throws Exception {
        writePeer(scannerPeer, data.getBytes(StandardCharsets.US_ASCII));
    }

    /** J15: serial codes (CR suffix) and keyboard-wedge codes reach listeners and callback; mode switches. */
    @Test
    void serialAndKeyboardScansReachListenersAndCallback() throws Exception {
        scanner.addBarcodeListener(listener);
        scanner.setBarcodeCallback(called::add);
        try {
            assertFalse(scanner.isKeyboardMode());
            scanSerial("4006381333931\r4006381333932\r036000291452\r");
            assertEquals("4006381333931", next(heard));
            assertEquals("4006381333931", next(called));
            assertEquals("036000291452", next(heard), "bad check digit dropped");
            assertEquals("036000291452", next(called));

            // Taken before the switch, so the test can wait on that same reader thread afterwards.
            Thread reader = (Thread) ReflectionTestUtils.getField(scanner, "scannerThread");
            scanner.switchToKeyboardMode();
            assertTrue(scanner.isKeyboardMode());
            reader.join(2000); // the serial reader has let go of the port before the switch back
            type("96385074", KeyCode.ENTER);
            assertEquals("96385074", next(called));
            // Tab ends a code like Enter does, and its event is consumed so no later handler acts
            // on it.
            assertTrue(type("ABC-12", KeyCode.TAB).isConsumed());
            assertEquals("ABC-12", next(called));
            type("4006381333931", KeyCode.SHIFT);
            assertEquals("4006381333931", next(called), "no Enter or Tab: completed after the pause");

            scanner.switchToHardwareMode();
            assertFalse(scanner.isKeyboardMode());
            assertTrue(scanner.isConnected());
            // Keyboard-mode codes may also have reached the listener, so the queue is emptied and
            // only what follows counts.
            heard.clear();
            type("96385074", KeyCode.ENTER);
            scanSerial("TEST123456\r");
            assertEquals("TEST123456", next(heard), "keys ignored in hardware mode, serial read again");
        } finally {
            if (scanner.isKeyboardMode()) {
                scanner.switchToHardwareMode();
            }
            scanner.setBarcodeCallback(null);
            // Removal is queued on the JavaFX application thread, not done here.
            Platform.runLater(() -> scanner.removeBarcodeListener(listener));
        }
    }

    /**
     * J15: serial codes ending in another character, or with no suffix set, end at the pause; after a port
     * error the reader starts again.
     */
    @Test
    void serialCodesEndAtPauseAndReaderReconnects() throws Exception {
        scanner.addBarcodeListener(listener);
        try {
            scanSerial("4006381333931\n");
            assertEquals("4006381333931", next(heard), "LF, not the CR suffix");
            // With the private suffix empty, serial input has no terminator and codes end only at
            // the pause.
            ReflectionTestUtils.setField(scanner, "suffix", "");
            scanSerial("96385074");
            assertEquals("96385074", next(heard), "no suffix");
            ReflectionTestUtils.setField(scanner, "suffix", "\r");

            ((SerialPort) ReflectionTestUtils.getField(scanner, "serialPort")).closePort(); // as when the device goes away
            // Polls 50 times at 100 ms, five seconds in all, for the reader to report a connection
            // again.
            for (int i = 0; i < 50 && !scanner.isConnected(); i++) {
                Thread.sleep(100);
            }
            scanSerial("036000291452\r");
            assertEquals("036000291452", next(heard), "port opened again");
        } finally {
            // Set again here in case an assertion failed while it was empty.
            ReflectionTestUtils.setField(scanner, "suffix", "\r");
            Platform.runLater(() -> scanner.removeBarcodeListener(listener));
        }
    }

    /** J15: type and info per format, and codes that fail the type or check digit never reach listeners. */
    @Test
    void barcodeTypesAndCheckDigits() throws Exception {
        // By format: 13 digits is EAN-13, 12 is UPC-A, and 8 is EAN-8 or UPC-E. Upper case with a
        // dash is Code 39 and lower case is Code 128; 2 and 51 characters are both unknown.
        assertEquals(BarcodeType.EAN13, scanner.getBarcodeType("4006381333931"));
        assertEquals(BarcodeType.UPCA, scanner.getBarcodeType("036000291452"));
        assertEquals(BarcodeType.EAN8, scanner.getBarcodeType("96385074"));
        assertEquals(BarcodeType.UPCE, scanner.getBarcodeType("04252614"));
        assertEquals(BarcodeType.CODE39, scanner.getBarcodeType("ABC-123"));
        assertEquals(BarcodeType.CODE128, scanner.getBarcodeType("abc-123"));
        assertEquals(BarcodeType.UNKNOWN, scanner.getBarcodeType("ab"));
        assertEquals(BarcodeType.UNKNOWN, scanner.getBarcodeType("A".repeat(51)));
        // Info lists the type, the length, the format pattern and the check-digit result. Code 128
        // gets no check-digit line, and an unknown code gets one fixed sentence.
        assertEquals("Type: EAN-13\nLength: 13\nFormat: ^[0-9]{13}$\nCheck Digit: Valid", scanner.getBarcodeInfo("4006381333931"));
        assertFalse(scanner.getBarcodeInfo("abc-123").contains("Check Digit"));
        assertEquals("Unsupported barcode format", scanner.getBarcodeInfo("ab"));

        scanner.addBarcodeListener(listener);
        try {
            // Each bad code is a good one with its last digit raised by one. The padded "
            // 96385074\n" arrives as 96385074, while "ab" and the non-ASCII code are dropped.
            for (String code : new String[] {"4006381333932", "4006381333931", "036000291453", "036000291452",
                    "96385075", " 96385074\n", "04252614", "ab", "ÄÖÜ123"}) {
                scanner.simulateBarcode(code);
            }
            assertEquals("4006381333931", next(heard));
            assertEquals("036000291452", next(heard));
            assertEquals("96385074", next(heard));
            assertEquals("04252614", next(heard), "UPC-E");
            // Nothing else arrives within 300 ms, so exactly four codes passed.
            assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            Platform.runLater(() -> scanner.removeBarcodeListener(listener));
        }
    }
}
