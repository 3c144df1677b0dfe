/*
 * Checks start-up inside the injected Spring context: the static SpringContext holder, hardware
 * status and logging, the sync scheduler, and the main window for a signed-in admin. All JavaFX
 * nodes are built and read on the FX thread through onFx, with the test thread waiting on the
 * result. Product images load in the background, so imageOf polls until one has fully arrived. The
 * window test syncs back-office data, logs in first and always logs out afterwards.
 */
package com.torrovio.pos;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.torrovio.PosTestBase;
import com.torrovio.component.ProductCard;
import com.torrovio.model.Product;
import com.torrovio.model.User;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.DatabaseService;
import com.torrovio.service.hardware.HardwareManager;
import com.torrovio.util.SpringContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends PosTestBase {

    @Autowired
    ApplicationContext context;
    @Autowired
    HardwareManager hardwareManager;
    @Autowired
    AuthService authService;
    @Autowired
    SessionService sessionService;
    @Autowired
    DatabaseService db;

    /** J1: SpringContext holds the context, the devices are open and logged, the sync tasks are scheduled. */
    @Test
    void programStarts() {
        assertSame(context, SpringContext.getContext());
        assertEquals("Scanner: Connected\nPrinter: Connected\nCash Drawer: Connected\n",
                hardwareManager.getHardwareStatus());

        // A list appender captures HardwareManager's messages during a second init. It is detached
        // in finally so it does not keep collecting after the test.
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        Logger logger = (Logger) LoggerFactory.getLogger(HardwareManager.class);
        logger.addAppender(logged);
        try {
            hardwareManager.init();
        } finally {
            logger.detachAppender(logged);
        }
        assertTrue(logged.list.stream().anyMatch(e -> e.getFormattedMessage().equals("Printer: Connected")));

        // The scheduler is read by reflection; at least three tasks show that the sync jobs were
        // scheduled.
        var scheduler = (ScheduledThreadPoolExecutor) ReflectionTestUtils.getField(syncService, "scheduler");
        assertFalse(scheduler.isShutdown());
        assertTrue(scheduler.getTaskCount() >= 3);
        assertTrue(syncService.checkConnection());
        assertTrue(syncService.isConnected());
    }

    /** J1, J18: the main window of a signed-in admin: business name as title, a card per active product with price and image. */
    @Test
    void mainWindowShowsProductCards() throws Exception {
        // Syncing first fills the local database that the window reads its business and products
        // from.
        syncFromBackOffice();
        User admin = authService.authenticateByUsername("admin", "admin123", null);
        sessionService.login(admin, admin.getBusinessId(), "password");
        try {
            // The stage has to be created and filled on the FX thread.
            Stage stage = onFx(() -> {
                Stage s = new Stage();
                new PosFxApplication().showMainWindow(s);
                return s;
            });
            assertEquals("Duka Bora Ltd", stage.getTitle());
            // The root must be a ScrollPane around a FlowPane of cards; any other layout fails the
            // casts.
            FlowPane grid = (FlowPane) ((ScrollPane) stage.getScene().getRoot()).getContent();
            // toMap throws on a duplicate key, so two cards for one product id would fail here.
            Map<Long, ProductCard> cards = grid.getChildren().stream().map(ProductCard.class::cast)
                    .collect(Collectors.toMap(c -> c.getProduct().getId(), c -> c));
            // The card count must equal the number of active products of the admin's business.
            assertEquals(db.productRepository.findByBusinessIdAndIsInactiveFalse(admin.getBusinessId()).size(),
                    grid.getChildren().size());
            assertTrue(cards.keySet().containsAll(List.of(1L, 2L, 3L, 4L, 5L, 6L)));

            assertTrue(texts(cards.get(1L)).containsAll(List.of("Highlands Water 500ml", "KSh 43.10")));
            assertTrue(texts(cards.get(3L)).containsAll(List.of("Chicken Burger", "KSh 560.34")));

            // Water's image comes from its URL on the back office (16 px); Ice Cream Cone has none: the bundled default (8 px)
            assertEquals(16, imageOf(cards.get(1L)).getWidth());
            assertEquals(8, imageOf(cards.get(4L)).getWidth());
        } finally {
            sessionService.logout();
        }
    }

    /** J18: a meat dish that mentions vegetables is not vegetarian; each badge shows once after a custom one is added. */
    @Test
    void productCardBadges() throws Exception {
        Product stew = Product.builder().name("Beef Stew").productDescription("Beef stew with vegetables, chef's special").build();
        // The third argument formats prices; String::valueOf keeps that simple.
        ProductCard card = onFx(() -> new ProductCard(stew, null, String::valueOf));
        // Adding the badge touches the scene graph, so it also runs on the FX thread.
        onFx(() -> { card.addCustomBadge("New", "#000000"); return null; });
        List<String> texts = texts(card);
        assertFalse(texts.contains("🌱 Veg"));
        // A count of exactly one for each badge shows that adding the custom badge did not repeat
        // the existing ones.
        assertEquals(1, Collections.frequency(texts, "⭐ Recommended"));
        assertEquals(1, Collections.frequency(texts, "New"));
    }

    private static List<String> texts(ProductCard card) throws Exception {
        // The ".label" selector finds every Label inside the card, and their texts are read on the
        // FX thread.
        return onFx(() -> card.lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList());
    }

    /** Waits for the card's image to be loaded. */
    private static Image imageOf(ProductCard card) throws Exception {
        // Up to 100 tries with 100 ms between them, about ten seconds. A progress of 1 means the
        // image finished loading.
        for (int i = 0; i < 100; i++) {
            Image image = onFx(() -> ((ImageView) card.lookup(".image-view")).getImage());
            if (image != null && image.getProgress() == 1) {
                return image;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no image on " + card.getProduct().getName());
    }

    /**
     * Runs work on the FX application thread and blocks until it finishes. If work throws, get
     * rethrows it wrapped in an ExecutionException, and after 30 seconds it throws a
     * TimeoutException.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // runLater only queues the work, so the future carries the result or the failure back to
        // the waiting thread.
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
