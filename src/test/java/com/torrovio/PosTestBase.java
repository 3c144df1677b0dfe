package com.torrovio;

import com.torrovio.api.client.PosWebApiClient;
import com.torrovio.pos.PosApplication;
import com.torrovio.service.sync.SyncService;
import com.torrovio.stubs.BackOfficeStub;
import com.torrovio.stubs.BillingStub;
import com.torrovio.stubs.EtimsStub;
import com.torrovio.stubs.StubServers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that run through the program's Spring context: MariaDB from .ci/run, the
 * stand-ins of stubs/ on free ports, and a socat pseudo-terminal pair for each serial device (the
 * program opens the first end, a test reads or writes the second). All test classes share this
 * one configuration, so Spring starts the context once.
 */
@SpringBootTest(classes = PosApplication.class)
public abstract class PosTestBase {

    /**
     * Static so they are built once per JVM, in the static block, before Spring asks
     * outsideServers for their URLs.
     */
    protected static final BackOfficeStub backOffice;
    protected static final BillingStub billing;
    protected static final EtimsStub etims;
    protected static final Path printerPeer, drawerPeer, scannerPeer;
    private static final Path ptyDir = Path.of(System.getProperty("user.home"), "pty");
    /**
     * Guarded by the PosTestBase class lock.
     */
    private static boolean synced;

    @Autowired
    protected PosWebApiClient apiClient;
    @Autowired
    protected SyncService syncService;

    static {
        try {
            // No session, settings or logs from an earlier run; the toolkit is up before the
            // context, as in the program, for the sync's progress dialog.
            org.springframework.util.FileSystemUtils.deleteRecursively(Path.of(System.getProperty("user.home"), "Torrovio"));
            startFx();
            backOffice = new BackOfficeStub(0);
            billing = new BillingStub(0);
            etims = new EtimsStub(0, StubServers.ETIMS_CLIENT_ID, StubServers.ETIMS_CLIENT_SECRET,
                    StubServers.ETIMS_TIN);
            Files.createDirectories(ptyDir);
            printerPeer = ptyPair("printer");
            drawerPeer = ptyPair("drawer");
            scannerPeer = ptyPair("scanner");
        } catch (Exception e) {
            // The class then fails to load and every test built on it errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts socat with two linked pseudo-terminals: {name} for the program, {name}-peer for the test. */
    private static Path ptyPair(String name) throws Exception {
        Path end = ptyDir.resolve(name), peer = ptyDir.resolve(name + "-peer");
        // Stale links from an earlier run would pass the wait below before socat has made the new
        // pair.
        Files.deleteIfExists(end);
        Files.deleteIfExists(peer);
        // raw and echo=0 pass bytes unchanged and echo nothing back. Output is discarded so socat
        // never stalls on a full pipe.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Ends socat with the JVM so the pseudo-terminals don't outlive the tests.
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits up to 100 × 50 ms = 5 s for both links; if they never appear it returns anyway and
        // opening the device fails later.
        for (int i = 0; i < 100 && !(Files.exists(end) && Files.exists(peer)); i++) {
            Thread.sleep(50);
        }
        return peer;
    }

    /** Starts the JavaFX toolkit once (the sync's progress dialog and ProductCard need it). */
    protected static void startFx() {
        try {
            // Throws IllegalStateException when the toolkit is already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false); // the sync's dialog is the only window: closing it must not end the toolkit
    }

    /** Signs in to the back-office stand-in as admin and runs one full sync, once for all tests. */
    protected void syncFromBackOffice() throws InterruptedException {
        synchronized (PosTestBase.class) {
            if (synced) {
                return;
            }
            if (!apiClient.authenticate("admin", "admin123")) {
                throw new IllegalStateException("admin could not sign in to the back-office stand-in");
            }
            fullSync();
            // Set only after a sync that returned; a failure leaves it false, so the next test
            // tries again.
            synced = true;
        }
    }

    /** Runs one full sync (upload, then every table) once the scheduled one is done, and waits for its end. */
    protected void fullSync() throws InterruptedException {
        // Waits out a sync that is already running, so this one starts after it rather than
        // alongside.
        while (syncService.isSyncing()) {
            Thread.sleep(100);
        }
        syncService.syncAllData(true);
        // The pause lets the sync mark itself as running before the loop below polls isSyncing.
        Thread.sleep(300);
        while (syncService.isSyncing()) {
            Thread.sleep(100);
        }
    }

    /**
     * These values replace the application's properties for the shared context.
     */
    @DynamicPropertySource
    static void outsideServers(DynamicPropertyRegistry registry) {
        registry.add("pos.api.base-url", backOffice::baseUrl);
        registry.add("pos.billing.base-url", billing::baseUrl);
        registry.add("etims.api.base-url", etims::baseUrl);
        registry.add("etims.enabled", () -> "true");
        registry.add("etims.api.client-id", () -> StubServers.ETIMS_CLIENT_ID);
        registry.add("etims.api.client-secret", () -> StubServers.ETIMS_CLIENT_SECRET);
        registry.add("etims.api.tin", () -> StubServers.ETIMS_TIN);
        // The program gets the plain end of each pair; the tests keep the -peer end.
        registry.add("pos.printer.port", () -> ptyDir.resolve("printer").toString());
        registry.add("pos.cashdrawer.port", () -> ptyDir.resolve("drawer").toString());
        registry.add("pos.scanner.type", () -> "serial");
        registry.add("pos.scanner.port", () -> ptyDir.resolve("scanner").toString());
    }

    /** Reads what the program wrote to a device until nothing more arrives for half a second. */
    protected static byte[] readPeer(Path peer) throws IOException, InterruptedException {
        try (InputStream in = new FileInputStream(peer.toFile())) {
            var out = new java.io.ByteArrayOutputStream();
            // Reset on each read, so reading ends 500 ms after the last byte, or 500 ms after
            // opening if nothing arrives.
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 500) {
                int n = in.available();
                if (n > 0) {
                    byte[] b = new byte[n]; // readNBytes seeks, which a tty refuses
                    // read may return fewer than n bytes; only the count it returns is written.
                    out.write(b, 0, in.read(b));
                    quietSince = System.currentTimeMillis();
                } else {
                    Thread.sleep(20);
                }
            }
            return out.toByteArray();
        }
    }

    /** Feeds bytes to the program as if the device sent them. */
    protected static void writePeer(Path peer, byte[] bytes) throws IOException {
        // Each call opens the peer, writes all bytes and closes it again.
        try (FileOutputStream out = new FileOutputStream(peer.toFile())) {
            out.write(bytes);
        }
    }
}
