/*
 * Collects barcodes from either a serial scanner or keyboard input, validates them, and hands each
 * accepted code to registered consumers on the JavaFX thread. At startup, init settles the mode
 * from configuration and optional serial probing. It then either opens a port with a daemon reader
 * thread or waits for key events passed to handleKeyPress. Both paths end in processBarcode, which
 * classifies the text by length and character set, verifies retail check digits, and notifies the
 * single callback and then the listener list. The running and isKeyboardMode flags are shared by
 * the reader thread, the mode switches, reconnection and shutdown, and decide which input path is
 * live.
 */
package com.torrovio.service.hardware;

import com.fazecast.jSerialComm.SerialPort;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BarcodeScannerService {

    private static final Logger log = LoggerFactory.getLogger(BarcodeScannerService.class);

    /**
     * Values acted on here are "auto", which probes serial devices, and "keyboard", which forces
     * key input; auto-detection rewrites it to "serial" or "keyboard".
     */
    @Value("${pos.scanner.type:auto}")
    private String scannerType;

    /**
     * Either "auto", "none" or a system port name given to SerialPort.getCommPort; auto-detection
     * overwrites it.
     */
    @Value("${pos.scanner.port:auto}")
    private String scannerPort;

    @Value("${pos.scanner.baudrate:9600}")
    private int baudRate;

    /**
     * Each character of this string on its own ends a serial barcode, so "\r\n" ends on the CR and
     * the following LF leaves a buffer that trims to empty and is dropped; an empty value switches
     * to timing-based detection.
     */
    @Value("${pos.scanner.suffix:\r}") // a real CR: placeholders do not unescape
    private String suffix;

    /**
     * Only "enabled" forces keyboard mode; any other value leaves the choice to the scanner type
     * and port.
     */
    @Value("${pos.scanner.keyboard.mode:auto}")
    private String keyboardMode;

    /**
     * Largest gap in milliseconds between keystrokes that still counts as one scan; it also sets
     * the auto-complete delay in handleKeyPress.
     */
    @Value("${pos.scanner.keyboard.timeout:100}")
    private int keyboardTimeout;

    /**
     * Opened by startScanner and closed by reconnectScanner, switchToKeyboardMode and cleanup;
     * null until hardware mode is first tried.
     */
    private SerialPort serialPort;
    private Thread scannerThread;
    /**
     * Volatile because the reader thread polls it to know when to leave its loop; keyboard mode
     * sets it true as well, so it means an input path is active, not that a port is open.
     */
    private volatile boolean running = false;
    private Consumer<String> barcodeCallback;
    /**
     * Notified after barcodeCallback, in the order added, from inside the Platform.runLater task
     * in processBarcode.
     */
    private List<Consumer<String>> listeners = new ArrayList<>();
    /**
     * Serial characters of the barcode in progress; only the reader thread touches it.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Time of the last serial character, used by the idle branch of readScannerData to end a
     * barcode after 50 ms of silence.
     */
    private Instant lastReadTime = Instant.now();

    // Keyboard scanner mode
    private boolean isKeyboardMode = false;
    /**
     * Characters of the keyboard scan in progress, filled and drained by handleKeyPress and its
     * delayed auto-complete task.
     */
    private StringBuilder keyboardBuffer = new StringBuilder();
    /**
     * Time of the previous printable key; the gap to it decides whether a key continues the scan
     * or starts a new one.
     */
    private Instant lastKeyPressTime = Instant.now();
    /**
     * Set once a printable key is buffered and cleared when Enter, Tab or auto-complete drains the
     * buffer; a slow key flushes the pending text only while it is set.
     */
    private boolean scanningInProgress = false;

    // Barcode patterns for validation
    private static final Pattern CODE39 = Pattern.compile("^[A-Z0-9\\-\\$\\.\\+\\/\\%\\s]+$");
    /**
     * Any character from space up to 0x7F; the fallback class for text that is not purely
     * uppercase Code 39 characters.
     */
    private static final Pattern CODE128 = Pattern.compile("^[\\x20-\\x7F]+$");
    private static final Pattern EAN13 = Pattern.compile("^[0-9]{13}$");
    private static final Pattern EAN8 = Pattern.compile("^[0-9]{8}$");
    private static final Pattern UPCA = Pattern.compile("^[0-9]{12}$");
    /**
     * Same shape as EAN8; detectBarcodeType tells the two apart only by whether the EAN-8 check
     * digit holds.
     */
    private static final Pattern UPCE = Pattern.compile("^[0-9]{8}$");

    // Check digit patterns (last digit is the check digit)
    private static final Pattern EAN13_WITH_CHECK = Pattern.compile("^[0-9]{12}[0-9]$");
    private static final Pattern EAN8_WITH_CHECK = Pattern.compile("^[0-9]{7}[0-9]$");
    private static final Pattern UPCA_WITH_CHECK = Pattern.compile("^[0-9]{11}[0-9]$");
    private static final Pattern UPCE_WITH_CHECK = Pattern.compile("^[0-9]{7}[0-9]$");

    @PostConstruct
    public void init() {
        log.info("Initializing barcode scanner service...");
        log.info("Supported barcode types: CODE39, CODE128, EAN13, EAN8, UPCA, UPCE");

        determineScannerMode();

        if ("auto".equalsIgnoreCase(scannerType)) {
            autoDetectScanner();
        }

        if ("auto".equalsIgnoreCase(scannerPort)) {
            autoDetectPort();
        }

        // Start appropriate scanner mode
        if (isKeyboardMode) {
            log.info("Using keyboard input mode for barcode scanning");
            startKeyboardScanner();
        } else if (scannerPort != null && !scannerPort.equals("none") && !scannerPort.equals("auto")) {
            // Reached with a concrete port name; startScanner falls back to keyboard mode itself
            // if the port cannot be opened.
            startScanner();
        } else {
            log.warn("No scanner configured. Falling back to keyboard input mode.");
            startKeyboardScanner();
        }
    }

    /**
     * Decides the initial mode from configuration alone, in priority order: keyboard.mode
     * "enabled", then type "keyboard", then any port other than "none" (including "auto") means
     * hardware, and a null or "none" port means keyboard.
     */
    private void determineScannerMode() {
        if ("enabled".equalsIgnoreCase(keyboardMode)) {
            isKeyboardMode = true;
            log.info("Keyboard mode explicitly enabled");
        } else if ("keyboard".equalsIgnoreCase(scannerType)) {
            isKeyboardMode = true;
            log.info("Scanner type set to keyboard mode");
        } else if (scannerPort != null && !"none".equalsIgnoreCase(scannerPort)) {
            isKeyboardMode = false;
            log.info("Attempting to connect to hardware scanner");
        } else {
            isKeyboardMode = true;
            log.info("No scanner port configured, using keyboard mode");
        }
    }

    /**
     * Takes the first port whose description contains a known scanner word, or whose system name
     * contains scanner, scan or barcode, and switches to serial mode. With no match, or no ports
     * at all, it forces keyboard mode and leaves scannerPort unchanged.
     */
    private void autoDetectScanner() {
        log.info("Auto-detecting barcode scanner...");

        SerialPort[] ports = SerialPort.getCommPorts();
        log.info("Serial Devics: {}", ports.length);
        for (SerialPort port : ports) {
            String desc = port.getDescriptivePortName().toLowerCase();
            String name = port.getSystemPortName().toLowerCase();
            log.info("Serial Device: {} ({})", name, desc);

            // Both strings were lowercased above, so these matches ignore case.
            if (desc.contains("barcode") || desc.contains("scanner") ||
                    desc.contains("symbol") || desc.contains("honeywell") ||
                    desc.contains("zebra") || desc.contains("motorola") ||
                    desc.contains("datamax") || desc.contains("datalogic")) {
                scannerPort = port.getSystemPortName();
                scannerType = "serial";
                isKeyboardMode = false;
                log.info("Auto-detected hardware scanner: {} ({})", scannerPort, desc);
                return;
            }

            // Also check the port name for scanner hints
            if (name.matches(".*(scanner|scan|barcode).*")) {
                scannerPort = port.getSystemPortName();
                scannerType = "serial";
                isKeyboardMode = false;
                log.info("Auto-detected scanner on port: {}", scannerPort);
                return;
            }
        }

        // No specific scanner found, fallback to keyboard
        isKeyboardMode = true;
        scannerType = "keyboard";
        log.info("No hardware scanner detected. Using keyboard input mode.");
    }

    /**
     * Does not change the mode: it picks a port whose description matches, otherwise the first
     * port listed, and writes "none" only when no serial port exists.
     */
    private void autoDetectPort() {
        log.info("Scanning for scanner ports...");

        SerialPort[] ports = SerialPort.getCommPorts();
        if (ports.length == 0) {
            log.warn("No serial ports found!");
            scannerPort = "none";
            return;
        }

        // Look for common barcode scanner ports
        for (SerialPort port : ports) {
            log.info("Found port: {} - {}", port.getSystemPortName(), port.getDescriptivePortName());

            // Check port description
            String desc = port.getDescriptivePortName().toLowerCase();

            if (desc.contains("barcode") || desc.contains("scanner") ||
                    desc.contains("symbol") || desc.contains("honeywell") ||
                    desc.contains("zebra") || desc.contains("motorola")) {
                scannerPort = port.getSystemPortName();
                log.info("Auto-selected scanner port: {}", scannerPort);
                return;
            }
        }

        // If no specific port found, use first available port
        scannerPort = ports[0].getSystemPortName();
        log.info("Defaulting to first port: {}", scannerPort);
    }

    /**
     * Opens no thread or device; input arrives only when callers pass key events to
     * handleKeyPress. Setting running true makes startScanner refuse until a mode switch clears
     * it.
     */
    public void startKeyboardScanner() {
        log.info("Keyboard scanner mode active - listening for keyboard input");
        isKeyboardMode = true;
        running = true;
    }

    /**
     * Opens the port with 8 data bits, 1 stop bit and no parity at the configured baud rate, and
     * starts a daemon reader so that thread does not keep the JVM alive. A port that will not
     * open, or any exception, falls back to keyboard mode, so one of the two paths is running
     * afterwards.
     */
    public void startScanner() {
        if (running) {
            log.warn("Scanner already running");
            return;
        }

        try {
            log.info("Starting barcode scanner on port: {} at {} baud", scannerPort, baudRate);

            serialPort = SerialPort.getCommPort(scannerPort);
            serialPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY);
            // In semi-blocking mode a read returns once at least one byte arrives or after 1000
            // ms.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);

            if (serialPort.openPort()) {
                running = true;
                isKeyboardMode = false;
                scannerThread = new Thread(this::readScannerData, "BarcodeScanner-Thread");
                scannerThread.setDaemon(true);
                scannerThread.start();
                log.info("Barcode scanner started successfully");
            } else {
                log.error("Failed to open scanner port: {}", scannerPort);
                // Fallback to keyboard mode
                startKeyboardScanner();
            }

        } catch (Exception e) {
            log.error("Error starting barcode scanner", e);
            // Fallback to keyboard mode
            startKeyboardScanner();
        }
    }

    /**
     * Runs on the reader thread until running drops or keyboard mode is set, decoding the port's
     * bytes as UTF-8 into buffer. A barcode ends at a suffix character, after a 50 ms pause
     * following a read when no suffix is set, or after 50 ms of idle polling with text still
     * buffered. Each completed barcode is trimmed and passed to processBarcode if not empty.
     */
    private void readScannerData() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(serialPort.getInputStream(), StandardCharsets.UTF_8))) {

            log.info("Scanner reader thread started");

            while (running && !isKeyboardMode) {
                // Polling bytesAvailable before read keeps the loop responsive to running and
                // isKeyboardMode between reads. The 10 ms sleep avoids a busy spin. A port error
                // (-1) goes to read, which throws, so that the scanner reconnects.
                if (serialPort.bytesAvailable() != 0 || reader.ready()) { // ready: chars the reader already buffered
                    int data = reader.read();
                    if (data != -1) {
                        char character = (char) data;
                        buffer.append(character);
                        lastReadTime = Instant.now();

                        // Check if we've reached the end of barcode
                        if (suffix != null && !suffix.isEmpty()) {
                            // The terminator itself was appended above and is removed by trim,
                            // which strips spaces and control characters at both ends.
                            if (suffix.contains(String.valueOf(character))) {

                                String barcode = buffer.toString().trim();
                                buffer.setLength(0);

                                if (!barcode.isEmpty()) {
                                    log.debug("Scanned barcode: {}", barcode);
                                    processBarcode(barcode);
                                }
                            }
                        } else {
                            // If no suffix, use timeout-based detection
                            Thread.sleep(50);
                            if (serialPort.bytesAvailable() > 0 || reader.ready()) {
                                continue; // more characters follow within 50 ms: same barcode
                            }
                            String barcode = buffer.toString().trim();
                            buffer.setLength(0);

                            if (!barcode.isEmpty()) {
                                log.debug("Scanned barcode: {}", barcode);
                                processBarcode(barcode);
                            }
                        }
                    }
                } else {
                    // Nothing to read: a pause of over 50 ms ends a barcode whose terminator is
                    // not the suffix.
                    if (buffer.length() > 0 && Duration.between(lastReadTime, Instant.now()).toMillis() > 50) {
                        String barcode = buffer.toString().trim();
                        buffer.setLength(0);

                        if (!barcode.isEmpty()) {
                            log.debug("Scanned barcode: {}", barcode);
                            processBarcode(barcode);
                        }
                    }
                    // Each idle pass takes at least 10 ms, which sets how often running and
                    // isKeyboardMode are rechecked while no data arrives.
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            // When running is false or keyboard mode is on, the exception comes from a deliberate
            // stop, such as the port closing or an interrupt, so no reconnect is attempted.
            if (running && !isKeyboardMode) {
                log.error("Error reading from scanner", e);
                // Runs on this reader thread; a successful restart starts a new reader thread, and
                // this one ends after try-with-resources closes the reader.
                reconnectScanner();
            }
        } finally {
            log.info("Scanner reader thread stopped");
        }
    }

    /**
     * Closes the port, waits two seconds and reopens through startScanner, which either starts a
     * fresh reader or drops to keyboard mode. An exception here, including an interrupt during the
     * sleep, is only logged and no new reader is started.
     */
    private void reconnectScanner() {
        log.info("Attempting to reconnect scanner...");
        try {
            running = false; // lets startScanner open the port again; a switch to keyboard mode meanwhile sets it
            if (serialPort != null && serialPort.isOpen()) {
                serialPort.closePort();
            }
            // The pause lets the device and OS release the port before reopening it.
            Thread.sleep(2000);
            startScanner();
        } catch (Exception e) {
            log.error("Failed to reconnect scanner", e);
        }
    }

    /**
     * Takes every key event from the UI and ignores keys only while a hardware reader is running.
     * Enter and Tab end the scan at once. A printable ASCII key joins the buffer when it follows
     * the previous key within keyboardTimeout ms; otherwise it starts a new buffer. With timeout
     * 100, someone typing a key every 300 ms leaves one character per buffer, and each such
     * pending text fails isValidBarcode because Code 39 and Code 128 need at least 3 characters.
     */
    public void handleKeyPress(KeyEvent event) {
        if (!isKeyboardMode && running) {
            return; // Not in keyboard mode, ignore
        }

        KeyCode keyCode = event.getCode();
        String character = event.getText();

        // Handle Enter key (common scanner suffix)
        if (keyCode == KeyCode.ENTER) {
            // Enter passes the buffer on unchecked and leaves validation to processBarcode; the
            // event is not consumed, so other handlers still see it.
            if (keyboardBuffer.length() > 0) {
                String barcode = keyboardBuffer.toString().trim();
                keyboardBuffer.setLength(0);
                scanningInProgress = false;

                if (!barcode.isEmpty()) {
                    log.debug("Keyboard barcode detected: {}", barcode);
                    processBarcode(barcode);
                }
            }
            return;
        }

        // Handle Tab key (alternative suffix)
        if (keyCode == KeyCode.TAB) {
            if (keyboardBuffer.length() > 0) {
                String barcode = keyboardBuffer.toString().trim();
                keyboardBuffer.setLength(0);
                scanningInProgress = false;

                if (!barcode.isEmpty()) {
                    log.debug("Keyboard barcode detected: {}", barcode);
                    processBarcode(barcode);
                }
            }
            event.consume(); // Prevent focus change
            return;
        }

        // Add printable characters
        if (character != null && !character.isEmpty() &&
                character.matches("[\\x20-\\x7E]")) { // Printable ASCII

            Instant now = Instant.now();

            // If this is a fast keystroke (likely from scanner)
            if (Duration.between(lastKeyPressTime, now).toMillis() < keyboardTimeout) {
                scanningInProgress = true;
                keyboardBuffer.append(character);
            } else {
                // If we were scanning but now slow, reset
                if (scanningInProgress && keyboardBuffer.length() > 0) {
                    // A slow key after a burst flushes the burst only if it already looks like a
                    // supported barcode; otherwise the text is discarded.
                    String pendingBarcode = keyboardBuffer.toString().trim();
                    keyboardBuffer.setLength(0);
                    if (isValidBarcode(pendingBarcode)) {
                        processBarcode(pendingBarcode);
                    }
                }
                // Also covers the branch where nothing was pending, so a slow key always starts a
                // fresh one-character buffer.
                keyboardBuffer.setLength(0);
                keyboardBuffer.append(character);
                scanningInProgress = true;
            }

            lastKeyPressTime = now;

            // Auto-complete after reasonable barcode length, checked on the JavaFX thread once the
            // timeout has passed, so that no further key has come
            CompletableFuture.delayedExecutor(keyboardTimeout + 1, TimeUnit.MILLISECONDS).execute(() -> Platform.runLater(() -> {
                // Every printable key schedules one such task, but only the task after the last
                // key sees a gap above keyboardTimeout. With timeout 100 and keys every 20 ms
                // ending at 180 ms, the task from the key at 160 runs near 261 ms, sees an 81 ms
                // gap and does nothing. The task from 180 runs near 281 ms, sees 101 ms and
                // flushes a buffer of six or more characters that passes isValidBarcode.
                if (keyboardBuffer.length() > 5 &&
                        Duration.between(lastKeyPressTime, Instant.now()).toMillis() > keyboardTimeout) {
                    String barcode = keyboardBuffer.toString().trim();
                    if (isValidBarcode(barcode)) {
                        keyboardBuffer.setLength(0);
                        scanningInProgress = false;
                        processBarcode(barcode);
                    }
                }
            }));
        }
    }

    /**
     * Common end point for serial, keyboard and simulated input, and may be called off the JavaFX
     * thread. It strips CR, LF and tab, classifies the text, and drops UNKNOWN types and failed
     * check digits with a warning before posting the notification with Platform.runLater. A
     * 13-digit code with a wrong check digit is dropped, not retried as Code 128, because
     * detection has already fixed its type.
     */
    private void processBarcode(String barcode) {
        // Clean up barcode
        barcode = barcode.replaceAll("[\\r\\n\\t]", "").trim();

        if (barcode.isEmpty()) {
            return;
        }

        // Detect barcode type
        BarcodeType detectedType = detectBarcodeType(barcode);

        if (detectedType == BarcodeType.UNKNOWN) {
            log.warn("Unsupported or invalid barcode format: {}", barcode);
            log.warn("Supported types: CODE39, CODE128, EAN13, EAN8, UPCA, UPCE");
            return;
        }

        // Validate check digit if applicable
        if (!validateCheckDigit(barcode, detectedType)) {
            log.warn("Invalid check digit for barcode: {} (Type: {})", barcode, detectedType);
            return;
        }

        log.debug("Valid barcode detected: {} (Type: {})", barcode, detectedType);

        // Make a final copy for the lambda
        String finalBarcode = barcode;

        // Notify callback (on JavaFX thread)
        Platform.runLater(() -> {
            // The callback runs before the listeners; an exception from one consumer is logged and
            // does not stop the others.
            if (barcodeCallback != null) {
                try {
                    barcodeCallback.accept(finalBarcode);
                } catch (Exception e) {
                    log.error("Error in barcode callback", e);
                }
            }

            // Notify listeners
            for (Consumer<String> listener : listeners) {
                try {
                    listener.accept(finalBarcode);
                } catch (Exception e) {
                    log.error("Error in barcode listener", e);
                }
            }
        });
    }

    /**
     * Classifies by length first, then character set, in a fixed order. 13 digits are EAN-13; 8
     * digits are EAN-8 when the EAN-8 check digit holds and UPC-E otherwise; 12 digits are UPC-A.
     * Anything else of length 3 to 50 is Code 39 if it holds only uppercase letters, digits,
     * whitespace and - $ . + / %, else Code 128 if every character lies in 0x20 to 0x7F. So
     * "12345" is Code 39 and "abc" is Code 128.
     */
    private BarcodeType detectBarcodeType(String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            return BarcodeType.UNKNOWN;
        }

        int length = barcode.length();

        // Check EAN-13 (13 digits)
        if (length == 13 && EAN13.matcher(barcode).matches()) {
            return BarcodeType.EAN13;
        }

        // Check EAN-8 (8 digits); with another check digit, 8 digits are taken as UPC-E below
        if (length == 8 && EAN8.matcher(barcode).matches() && validateEAN8CheckDigit(barcode)) {
            return BarcodeType.EAN8;
        }

        // Check UPC-A (12 digits)
        if (length == 12 && UPCA.matcher(barcode).matches()) {
            return BarcodeType.UPCA;
        }

        // Check UPC-E (8 digits)
        if (length == 8 && UPCE.matcher(barcode).matches()) {
            return BarcodeType.UPCE;
        }

        // Check CODE39
        if (CODE39.matcher(barcode).matches() && length >= 3 && length <= 50) {
            return BarcodeType.CODE39;
        }

        // Check CODE128 (default)
        if (CODE128.matcher(barcode).matches() && length >= 3 && length <= 50) {
            return BarcodeType.CODE128;
        }

        return BarcodeType.UNKNOWN;
    }

    /**
     * The four numeric formats are recomputed; Code 39 and Code 128 always pass and UNKNOWN always
     * fails.
     */
    private boolean validateCheckDigit(String barcode, BarcodeType type) {
        switch (type) {
            case EAN13:
                return validateEAN13CheckDigit(barcode);
            case EAN8:
                return validateEAN8CheckDigit(barcode);
            case UPCA:
                return validateUPCACheckDigit(barcode);
            case UPCE:
                return validateUPCECheckDigit(barcode);
            case CODE39:
            case CODE128:
                // These formats don't always have check digits
                return true;
            default:
                return false;
        }
    }

    /**
     * Weights the first twelve digits 1, 3, 1, 3… from the left and picks the digit that brings
     * the sum to a multiple of 10; the outer % 10 turns a remainder of 0 into check digit 0 rather
     * than 10. For 5901234123457 the weighted sum is 83 and (10 - 3) % 10 = 7, matching the last
     * digit.
     */
    private boolean validateEAN13CheckDigit(String barcode) {
        if (barcode.length() != 13) return false;

        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = Character.getNumericValue(barcode.charAt(i));
            if (i % 2 == 0) {
                sum += digit;  // Odd positions (1st, 3rd, 5th...)
            } else {
                sum += digit * 3;  // Even positions (2nd, 4th, 6th...)
            }
        }

        int checkDigit = (10 - (sum % 10)) % 10;
        int providedCheckDigit = Character.getNumericValue(barcode.charAt(12));

        return checkDigit == providedCheckDigit;
    }

    /**
     * Same scheme over seven digits, but the first weight is 3. For 96385074 the weighted sum is
     * 86, giving check digit 4, which matches.
     */
    private boolean validateEAN8CheckDigit(String barcode) {
        if (barcode.length() != 8) return false;

        int sum = 0;
        for (int i = 0; i < 7; i++) {
            int digit = Character.getNumericValue(barcode.charAt(i));
            if (i % 2 == 0) {
                sum += digit * 3;  // Odd positions (1st, 3rd, 5th...)
            } else {
                sum += digit;  // Even positions (2nd, 4th, 6th...)
            }
        }

        int checkDigit = (10 - (sum % 10)) % 10;
        int providedCheckDigit = Character.getNumericValue(barcode.charAt(7));

        return checkDigit == providedCheckDigit;
    }

    /**
     * Same scheme as EAN-8 over eleven digits, weight 3 first. For 036000291452 the weighted sum
     * is 58, giving check digit 2, which matches.
     */
    private boolean validateUPCACheckDigit(String barcode) {
        if (barcode.length() != 12) return false;

        int sum = 0;
        for (int i = 0; i < 11; i++) {
            int digit = Character.getNumericValue(barcode.charAt(i));
            if (i % 2 == 0) {
                sum += digit * 3;  // Odd positions (1st, 3rd, 5th...)
            } else {
                sum += digit;  // Even positions (2nd, 4th, 6th...)
            }
        }

        int checkDigit = (10 - (sum % 10)) % 10;
        int providedCheckDigit = Character.getNumericValue(barcode.charAt(11));

        return checkDigit == providedCheckDigit;
    }

    /**
     * Expands to UPC-A and applies the UPC-A check, so the UPC-E check digit is tested against the
     * expanded twelve-digit number.
     */
    private boolean validateUPCECheckDigit(String barcode) {
        if (barcode.length() != 8) return false;

        // UPC-E is compressed UPC-A, expand to UPC-A for validation
        String upcaExpanded = expandUPCEtoUPCA(barcode);
        if (upcaExpanded != null) {
            return validateUPCACheckDigit(upcaExpanded);
        }

        // If it can't be expanded, compute the check digit directly
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            int digit = Character.getNumericValue(barcode.charAt(i));
            if (i % 2 == 0) {
                sum += digit * 3;
            } else {
                sum += digit;
            }
        }

        int checkDigit = (10 - (sum % 10)) % 10;
        int providedCheckDigit = Character.getNumericValue(barcode.charAt(7));

        return checkDigit == providedCheckDigit;
    }

    /**
     * Rebuilds the twelve-digit UPC-A form from number system, six body digits and check digit,
     * placing zeros according to the sixth body digit. For 04252614 the body 425261 ends in 1,
     * giving 42, 1, 0000, 526 and the result 042100005264, whose UPC-A check digit 4 matches.
     */
    private String expandUPCEtoUPCA(String upce) {
        // UPC-E to UPC-A expansion: the sixth digit says where the zeros go
        if (upce.length() != 8) return null;

        // UPC-E format: [numberSystem][manufacturer(6 digits)][checkDigit]
        String manufacturerCode = upce.substring(1, 7);
        int checkDigit = Character.getNumericValue(upce.charAt(7));

        // With body digits d1 to d6: 0 to 2 give d1 d2 d6 0000 d3 d4 d5, 3 gives d1 d2 d3 00000 d4
        // d5, 4 gives d1 to d4 00000 d5, and other digits give d1 to d5 0000 d6; every case yields
        // ten digits.
        String m = manufacturerCode, body = switch (m.charAt(5)) {
            case '0', '1', '2' -> m.substring(0, 2) + m.charAt(5) + "0000" + m.substring(2, 5);
            case '3' -> m.substring(0, 3) + "00000" + m.substring(3, 5);
            case '4' -> m.substring(0, 4) + "00000" + m.charAt(4);
            default -> m.substring(0, 5) + "0000" + m.charAt(5);
        };
        String upca = upce.charAt(0) + body + checkDigit;

        return upca;
    }

    /**
     * True for any supported type; check digits are not verified here, so keyboard flushing can
     * pass on codes that processBarcode then rejects.
     */
    private boolean isValidBarcode(String barcode) {
        return detectBarcodeType(barcode) != BarcodeType.UNKNOWN;
    }

    public BarcodeType getBarcodeType(String barcode) {
        return detectBarcodeType(barcode);
    }

    /**
     * Builds a multi-line summary; null or empty input gives the unsupported message, the Format
     * line shows the type's regular expression text, and a check-digit line appears only for the
     * four numeric types.
     */
    public String getBarcodeInfo(String barcode) {
        BarcodeType type = detectBarcodeType(barcode);
        if (type == BarcodeType.UNKNOWN) {
            return "Unsupported barcode format";
        }

        StringBuilder info = new StringBuilder();
        info.append("Type: ").append(type.getDisplayName());
        info.append("\nLength: ").append(barcode.length());
        info.append("\nFormat: ").append(type.getFormat());

        if (type == BarcodeType.EAN13 || type == BarcodeType.EAN8 ||
                type == BarcodeType.UPCA || type == BarcodeType.UPCE) {
            info.append("\nCheck Digit: ").append(validateCheckDigit(barcode, type) ? "Valid" : "Invalid");
        }

        return info.toString();
    }

    /**
     * Holds one callback; a new call replaces the previous one, and null turns it off.
     */
    public void setBarcodeCallback(Consumer<String> callback) {
        this.barcodeCallback = callback;
    }

    /**
     * Duplicates are allowed and each copy is notified; removeBarcodeListener drops the first
     * matching copy per call.
     */
    public void addBarcodeListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    public void removeBarcodeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the text through the same cleaning, validation and JavaFX-thread notification as a
     * real scan, whatever the current mode.
     */
    public void simulateBarcode(String barcode) {
        log.debug("Simulating barcode scan: {}", barcode);
        processBarcode(barcode);
    }

    /**
     * In hardware mode this reports false during the reconnect pause, because reconnectScanner
     * clears running before closing the port.
     */
    public boolean isConnected() {
        if (isKeyboardMode) {
            return true; // Keyboard mode is always "connected"
        }
        return running && serialPort != null && serialPort.isOpen();
    }

    public boolean isKeyboardMode() {
        return isKeyboardMode;
    }

    public String getScannerInfo() {
        if (isKeyboardMode) {
            return "Mode: Keyboard Input (Software Scanner)\nSupported: CODE39, CODE128, EAN13, EAN8, UPCA, UPCE";
        } else if (serialPort != null) {
            return String.format("Mode: Hardware Scanner\nPort: %s\nBaud: %d\nConnected: %s\nSupported: CODE39, CODE128, EAN13, EAN8, UPCA, UPCE",
                    scannerPort, baudRate, isConnected());
        } else {
            return "Scanner not initialized";
        }
    }

    // Switch between hardware and keyboard mode dynamically
    public void switchToHardwareMode() {
        if (!isKeyboardMode) {
            return; // Already in hardware mode
        }

        // Stop keyboard mode
        isKeyboardMode = false;
        running = false; // set by keyboard mode; startScanner would refuse to start

        // Try to connect to hardware
        autoDetectScanner();
        // The else branch runs only when scannerPort is null or "none"; startScanner itself
        // reverts to keyboard mode when the port cannot be opened.
        if (scannerPort != null && !scannerPort.equals("none")) {
            startScanner();
        } else {
            log.warn("No hardware scanner found");
            isKeyboardMode = true; // Revert to keyboard mode
        }
    }

    public void switchToKeyboardMode() {
        if (isKeyboardMode) {
            return; // Already in keyboard mode
        }

        // Stop hardware scanner
        running = false;
        // Clearing running first makes the reader's catch block skip reconnection; the interrupt
        // wakes it from a sleep, and closing the port ends any read in progress.
        if (scannerThread != null) {
            scannerThread.interrupt();
        }
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
        }

        // Switch to keyboard mode
        isKeyboardMode = true;
        startKeyboardScanner();
        log.info("Switched to keyboard input mode");
    }

    /**
     * Spring calls this at shutdown. It waits at most one second for the reader thread, then
     * closes the port whether or not the thread has ended, and leaves isKeyboardMode as it was.
     */
    @PreDestroy
    public void cleanup() {
        log.info("Stopping barcode scanner service...");
        running = false;

        if (scannerThread != null) {
            try {
                scannerThread.join(1000);
            } catch (InterruptedException e) {
                log.warn("Scanner thread interrupted during shutdown", e);
            }
        }

        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
            log.info("Scanner port closed");
        }
    }

    // Enum for barcode types
    public enum BarcodeType {
        /**
         * Each constant carries a code, a display name, a description and a regex string;
         * getBarcodeInfo shows the display name and, through getFormat, the regex text.
         */
        CODE39("CODE39", "Code 39", "Alphanumeric, variable length", "^[A-Z0-9\\-\\$\\.\\+\\/\\%\\s]+$"),
        CODE128("CODE128", "Code 128", "Full ASCII, variable length", "^[\\x20-\\x7F]+$"),
        EAN13("EAN13", "EAN-13", "13 digits, includes check digit", "^[0-9]{13}$"),
        EAN8("EAN8", "EAN-8", "8 digits, includes check digit", "^[0-9]{8}$"),
        UPCA("UPCA", "UPC-A", "12 digits, includes check digit", "^[0-9]{12}$"),
        UPCE("UPCE", "UPC-E", "8 digits, includes check digit", "^[0-9]{8}$"),
        /**
         * What detectBarcodeType returns for rejected input; processBarcode and isValidBarcode
         * test against it.
         */
        UNKNOWN("UNKNOWN", "Unknown", "Unknown format", ".*");

        private final String code;
        private final String displayName;
        private final String description;
        private final String pattern;

        BarcodeType(String code, String displayName, String description, String pattern) {
            this.code = code;
            this.displayName = displayName;
            this.description = description;
            this.pattern = pattern;
        }

        public String getCode() {
            return code;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public String getFormat() {
            return pattern;
        }
    }
}
