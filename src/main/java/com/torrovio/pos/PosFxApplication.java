package com.torrovio.pos;

import com.torrovio.api.client.PosWebApiClient;
import com.torrovio.component.ProductCard;
import com.torrovio.model.Business;
import com.torrovio.model.Currency;
import com.torrovio.model.Product;
import com.torrovio.model.User;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.DatabaseService;
import com.torrovio.service.business.UtilService;
import com.torrovio.service.hardware.BarcodeScannerService;
import com.torrovio.service.sync.SyncService;
import com.torrovio.util.SpringContext;

import java.math.BigDecimal;
import java.util.function.Function;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JavaFX application: starts the Spring context, signs the user in and shows the product grid.
 */
public class PosFxApplication extends Application {
    private static final Logger log = LoggerFactory.getLogger(PosFxApplication.class);

    private ConfigurableApplicationContext context;

    @Override
    public void init() {
        // init runs before start and off the JavaFX thread, so the context is ready before any
        // window appears. Spring Boot defaults to headless mode, and headless(false) keeps AWT
        // usable.
        context = new SpringApplicationBuilder(PosApplication.class)
                .headless(false)
                .run(getParameters().getRaw().toArray(new String[0]));
        // This must be set before start makes any SpringContext.getBean call.
        SpringContext.setContext(context);
    }

    @Override
    public void start(Stage stage) {
        SpringContext.setCurrStage(stage);
        // Cancelling the sign-in ends the application without showing the main window.
        if (!showSignIn()) {
            Platform.exit();
            return;
        }
        showMainWindow(stage);
    }

    @Override
    public void stop() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * Shows the sign-in dialog until a sign-in succeeds (true) or the user cancels (false).
     */
    private boolean showSignIn() {
        TextField username = new TextField();
        username.setPromptText("Username");
        PasswordField password = new PasswordField();
        password.setPromptText("Password");
        Label message = new Label();
        message.setStyle("-fx-text-fill: #c0392b;");
        message.setWrapText(true);
        message.setMaxWidth(260);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Sign in");
        dialog.getDialogPane().setContent(new VBox(10, username, password, message));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Consuming the action keeps the dialog open after a failed sign-in
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            String error = signIn(username.getText(), password.getText());
            if (error != null) {
                message.setText(error);
                dialog.getDialogPane().getScene().getWindow().sizeToScene(); // room for a wrapped message
                event.consume();
            }
        });
        // Only OK counts. Cancel or closing the window returns false.
        return dialog.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    /**
     * Signs in online and runs the first sync when no token is stored, then signs in against the
     * local data and starts the session.
     * @return null on success, else the message to show
     */
    private String signIn(String username, String password) {
        // Without a stored token the local data may be empty, so the first sign-in goes online and
        // syncs before the credentials are checked locally.
        if (!SpringContext.getBean(AuthService.class).hasToken()) {
            if (!SpringContext.getBean(PosWebApiClient.class).authenticate(username, password)) {
                return "Online sign-in failed: check username, password and connection";
            }
            // A failed sync is only logged, so sign-in goes on against whatever local data exists.
            waitForSync();
        }
        try {
            User user = SpringContext.getBean(AuthService.class).authenticateByUsername(username, password, null);
            SpringContext.getBean(SessionService.class).login(user, user.getBusinessId(), "password");
            return null;
        } catch (RuntimeException e) {
            log.warn("Sign-in failed: {}", e.getMessage());
            // The exception message becomes the text shown in the dialog.
            return e.getMessage();
        }
    }

    /**
     * Runs a full sync with its progress dialog and waits for it in a nested event loop, so the
     * JavaFX thread keeps drawing the dialog.
     */
    private void waitForSync() {
        SyncService syncService = SpringContext.getBean(SyncService.class);
        Object loop = new Object();
        Thread thread = new Thread(() -> {
            try {
                syncService.syncAllData(false, true);
                // The sync task clears the flag when it ends
                while (syncService.isSyncing()) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                log.error("First sync failed", e);
            } finally {
                // This runs even when the sync throws, so the nested loop always ends.
                // exitNestedEventLoop must run on the JavaFX thread, hence runLater.
                Platform.runLater(() -> Platform.exitNestedEventLoop(loop, null));
            }
        }, "first-sync");
        // As a daemon, the thread does not keep the JVM alive if the application exits during the
        // sync.
        thread.setDaemon(true);
        thread.start();
        // Called from the OK button's handler on the JavaFX thread. It returns once the sync
        // thread exits the loop.
        Platform.enterNestedEventLoop(loop);
    }

    /**
     * Main window: one card per active product of the session's business; key presses go to the
     * keyboard barcode scanner.
     */
    void showMainWindow(Stage stage) {
        SessionService sessionService = SpringContext.getBean(SessionService.class);
        DatabaseService db = SpringContext.getBean(DatabaseService.class);
        UtilService utilService = SpringContext.getBean(UtilService.class);
        Long businessId = sessionService.getCurrentBusinessId();

        Business business = db.businessRepository.findById(businessId).orElse(null);
        // A missing business or currency gives an empty symbol, placed before the amount.
        String symbol = business == null || business.getCurrencyId() == null ? ""
                : db.currencyRepository.findById(business.getCurrencyId()).map(Currency::getSymbol).orElse("");
        boolean symbolAfter = business != null
                && business.getCurrencySymbolPlacement() == Business.CurrencySymbolPlacement.after;
        Function<BigDecimal, String> formatter = price -> {
            // Two decimals with default-locale grouping: with symbol "$" placed before, 1234.5
            // shows as "$ 1,234.50". An empty symbol leaves a leading space, and a null price
            // shows 0.00.
            String amount = String.format("%,.2f", price == null ? BigDecimal.ZERO : price);
            return symbolAfter ? amount + " " + symbol : symbol + " " + amount;
        };

        FlowPane grid = new FlowPane(10, 10);
        grid.setPadding(new Insets(10));
        for (Product product : db.productRepository.findByBusinessIdAndIsInactiveFalse(businessId)) {
            String image = product.getImage();
            // Product images are file names under the back office's uploads/img folder
            String imageUrl = image == null || image.isBlank() || image.startsWith("http") ? image
                    : utilService.makeUrlFromBase("uploads/img/" + image);
            grid.getChildren().add(new ProductCard(product, imageUrl, formatter));
        }
        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);

        Scene scene = new Scene(scrollPane, 1024, 720);
        BarcodeScannerService scanner = SpringContext.getBean(BarcodeScannerService.class);
        // A filter on the scene sees every key press before the focused control does.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, scanner::handleKeyPress);
        stage.setTitle(sessionService.getCurrentBusinessName());
        stage.setScene(scene);
        stage.show();
    }
}
