/*
 * Builds a fixed-size JavaFX menu tile for one product, with an image area, a shortened name, a
 * formatted price and a column of badges taken from keywords in the description. The constructor
 * runs four setup steps in order. The first step builds the child nodes and starts an image load
 * on a background thread. That result is handed back to the JavaFX application thread, which swaps
 * the loading label for the image or for a category placeholder. The category name picks the
 * placeholder color, the icon and the fallback resource through the same keyword checks, while
 * mouse handlers and public methods play hover, press, long-press, order and cart animations.
 */
package com.torrovio.component;

import com.torrovio.model.Product;
import com.torrovio.model.Variation;
import com.torrovio.util.ImageUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restaurant-focused product card with modern UI elements
 */
public class ProductCard extends VBox {
    private static final Logger log = LoggerFactory.getLogger(ProductCard.class);

    /**
     * Source of the name, price, category and description. It is read during construction, and the
     * category helpers also read it from the background image-load thread.
     */
    private final Product product;
    private ImageView imageView;
    private VBox contentBox;
    private Label nameLabel;
    private Label priceLabel;

    /**
     * Holds the placeholder, the image view and the loading label in that order, so later children
     * draw on top of earlier ones.
     */
    private StackPane imageContainer;
    private Label loadingLabel;
    
    // Restaurant-specific attributes
    private boolean isVegetarian = false;
    private boolean isSpicy = false;
    private boolean isRecommended = false;
    /**
     * Null unless the description mentions minutes; see extractRestaurantAttributes.
     */
    private BigDecimal cookingTimeMinutes;
    private String imageUrl;
    /**
     * Turns the first variation's price, or zero, into the price label text.
     */
    private final Function<BigDecimal, String> currencyFormatter;
    
    // Badge containers
    private Map<String, String> badges = new HashMap<>();
    /**
     * Null until the first applyBadges call, where removing it from the children finds nothing.
     */
    private VBox badgeContainer;

    /**
     * Order matters here. initRestaurantCard must create priceLabel, imageContainer and
     * loadingLabel before anything reads them, and extractRestaurantAttributes then adds the badge
     * container after the image and content boxes, so it is the last child.
     */
    public ProductCard(Product product, String imageUrl, Function<BigDecimal, String> currencyFormatter) {
        this.product = product;
        this.imageUrl = imageUrl;
        this.currencyFormatter = currencyFormatter;

        initRestaurantCard();
        setupRestaurantStyling();
        extractRestaurantAttributes();
        setupTouchAnimations();
    }

    private void initRestaurantCard() {
        // The card is held at 200x220. Pinning the max size to the pref size stops a parent layout
        // from stretching it.
        setPrefSize(200, 220);
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setCursor(Cursor.HAND);
        
        // Add rounded corners for modern look
        Rectangle clip = new Rectangle(200, 220);
        // The clip matches the 200x220 card with 20 px arcs, so the gradient and every child are
        // cut to rounded corners.
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        setClip(clip);
        
        // Use gradient background
        setStyle("-fx-background-color: linear-gradient(to bottom, white, #f8f9fa); " +
                "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 15;");

        // Image container
        imageContainer = new StackPane();
        // The image area is fixed at 150x100 to match the image view's fit size and the
        // placeholder tile.
        imageContainer.setPrefSize(150, 100);
        imageContainer.setMaxSize(150, 100);
        Rectangle imageClip = new Rectangle(150, 100);
        imageClip.setArcWidth(20);
        imageClip.setArcHeight(20);
        imageContainer.setClip(imageClip);
        
        // Loading indicator
        loadingLabel = new Label("⏳ Loading...");
        loadingLabel.setStyle("-fx-font-size: 12; -fx-text-fill: #7f8c8d; " +
                "-fx-background-color: #f0f0f0; -fx-padding: 5 10; -fx-background-radius: 5;");
        loadingLabel.setVisible(false);
        
        // Image view
        imageView = new ImageView();
        imageView.setFitWidth(150);
        imageView.setFitHeight(100);
        // The image is stretched to exactly 150x100, ignoring its aspect ratio.
        imageView.setPreserveRatio(false);
        
        // Add placeholder
        StackPane placeholder = createPlaceholder();
        // The placeholder goes in first and the image view stays hidden, so the placeholder shows
        // until a loaded image is made visible over it.
        imageContainer.getChildren().addAll(placeholder, imageView, loadingLabel);
        imageView.setVisible(false);
        
        // Load image asynchronously
        loadRestaurantImageAsync();

        // Content box with restaurant info
        contentBox = new VBox(5);
        contentBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.setPadding(new Insets(0));
        
        // Product name with proper wrapping
        nameLabel = new Label(getDisplayName());
        nameLabel.setStyle("-fx-font-size: 12; -fx-font-weight: bold; -fx-text-fill: #363636;");
        nameLabel.setWrapText(true); // Enable text wrapping
        nameLabel.setMinHeight(Region.USE_COMPUTED_SIZE); // Allow height to grow as needed
        nameLabel.setAlignment(Pos.CENTER_LEFT);

        // Price with restaurant styling
        BigDecimal price = getDisplayPrice();
        // The formatter receives BigDecimal.ZERO when the product has no variations.
        priceLabel = new Label(currencyFormatter.apply(price));
        priceLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #0857a5;");


        contentBox.getChildren().addAll(nameLabel, priceLabel);
        
        // Allow name label to grow and take available space
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(nameLabel, Priority.ALWAYS);

        // When any badges exist, their container is appended after these two by
        // extractRestaurantAttributes.
        getChildren().addAll(imageContainer, contentBox);
        
        // Set content box to grow with the card
        VBox.setVgrow(contentBox, Priority.ALWAYS);

        StackPane.setAlignment(imageContainer, Pos.TOP_CENTER);
        StackPane.setMargin(imageContainer, new Insets(5, 5, 0, 5));
        StackPane.setAlignment(contentBox, Pos.BOTTOM_CENTER);
    }
    /**
     * Builds a fresh colored tile with the category emoji on each call, because a JavaFX node can
     * belong to only one parent.
     */
    private StackPane createPlaceholder() {
        // Create category-based placeholder with appropriate color and icon
        String color = getCategoryColor();
        StackPane placeholder = new StackPane();
        placeholder.setPrefSize(150, 100);
        placeholder.setStyle(String.format(
                "-fx-background-color: %s; " +
                        "-fx-background-radius: 10;",
                color
        ));
        
        // Add category icon
        Label placeholderLabel = new Label(getCategoryIcon());
        placeholderLabel.setStyle("-fx-font-size: 24; -fx-text-fill: white; -fx-font-weight: bold;");
        placeholder.getChildren().add(placeholderLabel);
        
        return placeholder;
    }

    private void loadRestaurantImageAsync() {
        // Show loading indicator
        loadingLabel.setVisible(true);
        
        // The lookup runs on the common ForkJoin pool so image I/O does not block the UI thread.
        // getCategoryDefaultImage therefore reads product off the FX thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    return ImageUtil.getInstance().getProductImage(imageUrl);
                }
                // Try to load category-specific default image
                try (InputStream in = getClass().getResourceAsStream(getCategoryDefaultImage())) {
                    return new Image(in);
                }
            } catch (Exception e) {
                // Any failure becomes a null result, so the UI step shows the placeholder instead
                // of passing the error on.
                log.error("Failed to load image", e);
                return null;
            }
        }).thenAcceptAsync(image -> {
            // Scene-graph changes must happen on the JavaFX application thread, hence runLater
            // from the pool thread.
            Platform.runLater(() -> {
                loadingLabel.setVisible(false);
                if (image != null) {
                    imageView.setImage(image);
                    imageView.setVisible(true);
                } else {
                    // Show category placeholder if no image
                    showCategoryPlaceholder();
                }
            });
        });
    }
    
    private void showCategoryPlaceholder() {
        imageView.setVisible(false);
        StackPane placeholder = createPlaceholder();
        if (imageContainer.getChildren().size() > 0) {
            // Removes the earlier placeholder tile. The image view and the loading label are
            // excluded, so only placeholder StackPanes go.
            imageContainer.getChildren().removeIf(node -> 
                node instanceof StackPane && node != imageView && node != loadingLabel);
        }
        // Index 0 puts the new tile beneath the image view and the loading label.
        imageContainer.getChildren().add(0, placeholder);
        
        // Fades the new tile in from transparent over 300 ms.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), placeholder);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();
    }
    
    /**
     * The first keyword match wins, checked in the order drink/beverage, dessert,
     * appetizer/starter. For example, a category named "Hot Beverages" lowercases to contain
     * "beverage" and picks the drink image, while a null category or name falls back to the food
     * image.
     */
    private String getCategoryDefaultImage() {
        if (product.getCategory() != null && product.getCategory().getName() != null) {
            String category = product.getCategory().getName().toLowerCase();
            if (category.contains("drink") || category.contains("beverage")) {
                return "/images/default-drink.jpeg";
            } else if (category.contains("dessert")) {
                return "/images/default-dessert.jpeg";
            } else if (category.contains("appetizer") || category.contains("starter")) {
                return "/images/default-appetizer.jpeg";
            }
        }
        return "/images/default-food.jpg";
    }
    
    /**
     * Uses the same keyword order as getCategoryDefaultImage and getCategoryIcon, so keep all
     * three in step when adding a category.
     */
    private String getCategoryColor() {
        if (product.getCategory() != null && product.getCategory().getName() != null) {
            String category = product.getCategory().getName().toLowerCase();
            if (category.contains("drink") || category.contains("beverage")) {
                return "#b4d8f0";
            } else if (category.contains("dessert")) {
                return "#b3b39d";
            } else if (category.contains("appetizer") || category.contains("starter")) {
                return "#95b3ad";
            }
        }
        return "#cbcfcc";
    }
    
    private String getCategoryIcon() {
        if (product.getCategory() != null && product.getCategory().getName() != null) {
            String category = product.getCategory().getName().toLowerCase();
            if (category.contains("drink") || category.contains("beverage")) {
                return "🥤";
            } else if (category.contains("dessert")) {
                return "🍰";
            } else if (category.contains("appetizer") || category.contains("starter")) {
                return "🥗";
            }
        }
        return "🍽️";
    }
    
    /**
     * The flags come from keyword checks on the lowercased description. A null description leaves
     * all three flags false and the cooking time null, so no badges are added.
     */
    private void extractRestaurantAttributes() {
        // Extract attributes from product description
        String description = product.getProductDescription();
        if (description != null) {
            description = description.toLowerCase();
            // These are plain substring matches on the lowercased description, except "veg" and
            // "vegan", which must be whole words ("vegetables" does not count). "hot" matches any
            // word containing it.
            isVegetarian = description.contains("vegetarian") || description.matches("(?s).*\\bveg(an)?\\b.*");
            isSpicy = description.contains("spicy") || description.contains("hot") || description.contains("chili");
            // "chef" and "special" also count as recommended, so a description such as "Chef's
            // special" gets the star badge.
            isRecommended = description.contains("recommended") || description.contains("chef") || description.contains("special");
            
            // Try to extract cooking time
            if (description.contains("min") || description.contains("minutes")) {
                // Simple extraction - fixed default value
                cookingTimeMinutes = new BigDecimal("15");
            }
        }
        
        // Add badges based on attributes
        if (isVegetarian) {
            // These keys double as style selectors in getBadgeStyle.
            badges.put("vegetarian", "🌱 Veg");
        }
        if (isSpicy) {
            badges.put("spicy", "🌶️ Spicy");
        }
        if (isRecommended) {
            badges.put("recommended", "⭐ Recommended");
        }
        
        // Runs even when no flags are set; with an empty map, no container is attached.
        applyBadges();
    }
    
    /**
     * Rebuilds the badge column from the whole map on every call, so it serves both construction
     * and addCustomBadge.
     */
    private void applyBadges() {
        // The container shown before is removed, so each badge shows once.
        getChildren().remove(badgeContainer);
        badgeContainer = new VBox(5);
        badgeContainer.setAlignment(Pos.TOP_RIGHT);
        badgeContainer.setTranslateX(-10);
        badgeContainer.setTranslateY(10);
        
        // Label order follows HashMap iteration, not the order in which badges were put.
        for (Map.Entry<String, String> badge : badges.entrySet()) {
            Label badgeLabel = new Label(badge.getValue());
            String badgeStyle = getBadgeStyle(badge.getKey());
            badgeLabel.setStyle(badgeStyle);
            badgeContainer.getChildren().add(badgeLabel);
        }
        
        // An empty container is still built, but it is not attached.
        if (!badges.isEmpty()) {
            getChildren().add(badgeContainer);
        }
    }
    
    /**
     * Unknown keys fall to the blue default, and that includes every custom_ key from
     * addCustomBadge.
     */
    private String getBadgeStyle(String badgeType) {
        switch (badgeType) {
            case "vegetarian":
                return "-fx-background-color: #27ae60; -fx-text-fill: white; " +
                       "-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 2 6; " +
                       "-fx-background-radius: 10;";
            case "spicy":
                return "-fx-background-color: #e74c3c; -fx-text-fill: white; " +
                       "-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 2 6; " +
                       "-fx-background-radius: 10;";
            case "recommended":
                return "-fx-background-color: #f39c12; -fx-text-fill: white; " +
                       "-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 2 6; " +
                       "-fx-background-radius: 10;";
            default:
                return "-fx-background-color: #3498db; -fx-text-fill: white; " +
                       "-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 2 6; " +
                       "-fx-background-radius: 10;";
        }
    }
    
    private void setupRestaurantStyling() {
        getStyleClass().add("restaurant-product-card");
        
        // Hover effect
        setOnMouseEntered(e -> {
            // Hover replaces the whole inline style, so the exit handler must restate the full
            // base style.
            setStyle("-fx-background-color: linear-gradient(to bottom, #e3f2fd, #bbdefb); " +
                    "-fx-border-color: #3498db; -fx-border-width: 2; -fx-border-radius: 15; " +
                    "-fx-effect: dropshadow(gaussian, rgba(52,152,219,0.3), 10, 0, 0, 3);");
        });
        
        setOnMouseExited(e -> {
            // Exit restores the base gradient and border and adds a light shadow the initial style
            // lacks, so the card looks slightly different after its first hover.
            setStyle("-fx-background-color: linear-gradient(to bottom, white, #f8f9fa); " +
                    "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 15; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");
        });
    }
    
    private void setupTouchAnimations() {
        // Touch-friendly press animation
        setOnMousePressed(e -> {
            // Shrinks to 97% over 100 ms. Release returns to 100% from wherever the press
            // animation had reached.
            ScaleTransition press = new ScaleTransition(Duration.millis(100), this);
            press.setToX(0.97);
            press.setToY(0.97);
            press.play();
        });

        setOnMouseReleased(e -> {
            ScaleTransition release = new ScaleTransition(Duration.millis(100), this);
            release.setToX(1.0);
            release.setToY(1.0);
            release.play();
        });
        
        // Long press for quick actions
        Timeline longPressTimer = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            // Fires only if the button stays down for 500 ms with no release or drag in between.
            showQuickActions();
        }));
        longPressTimer.setCycleCount(1);
        
        // Added beside the scale handlers set above, so press and release play both.
        addEventHandler(MouseEvent.MOUSE_PRESSED, e -> longPressTimer.playFromStart());
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> longPressTimer.stop());
        // A drag also cancels the timer, so pressing and then moving never triggers the wiggle.
        setOnMouseDragged(e -> longPressTimer.stop());
    }
    
    /**
     * Rotates by 5 degrees and back, as two 200 ms cycles with auto-reverse, for 400 ms in total.
     */
    private void showQuickActions() {
        // Wiggle the card to signal the long press
        RotateTransition rotate = new RotateTransition(Duration.millis(200), this);
        rotate.setByAngle(5);
        rotate.setAutoReverse(true);
        rotate.setCycleCount(2);
        rotate.play();
    }
    
    /**
     * Animate order added to this product
     */
    public void animateOrderAdded() {
        // Bounce animation
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.ZERO, 
                new KeyValue(scaleXProperty(), 1.0),
                new KeyValue(scaleYProperty(), 1.0),
                new KeyValue(translateYProperty(), 0)),
            new KeyFrame(Duration.millis(100), 
                new KeyValue(scaleXProperty(), 0.9),
                new KeyValue(scaleYProperty(), 0.9),
                new KeyValue(translateYProperty(), -5)),
            new KeyFrame(Duration.millis(200), 
                new KeyValue(scaleXProperty(), 1.1),
                new KeyValue(scaleYProperty(), 1.1),
                new KeyValue(translateYProperty(), 0)),
            new KeyFrame(Duration.millis(400), 
                new KeyValue(scaleXProperty(), 1.0),
                new KeyValue(scaleYProperty(), 1.0),
                new KeyValue(translateYProperty(), 0))
        );
        // The bounce works in three steps. At 100 ms the card shrinks to 0.9 and lifts 5 px, at
        // 200 ms it overshoots to 1.1 back in place, and by 400 ms it settles at 1.0.
        timeline.play();
        
        // Flash price label
        Timeline priceFlash = new Timeline(
            new KeyFrame(Duration.ZERO, 
                new KeyValue(priceLabel.styleProperty(), "-fx-text-fill: #2ecc71; -fx-font-size: 18;")),
            new KeyFrame(Duration.millis(300), 
                new KeyValue(priceLabel.styleProperty(), "-fx-text-fill: #2ecc71; -fx-font-size: 18;")),
            new KeyFrame(Duration.millis(600), 
                new KeyValue(priceLabel.styleProperty(), "-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #0857a5;"))
        );
        // Style strings are not interpolated, so the green 18 px style holds until the final frame
        // switches back at 600 ms. That final string must match the style set on priceLabel at
        // creation, or the label will not return to its base look.
        priceFlash.play();
    }
    
    /**
     * Names over 55 characters are cut to 52 plus "...", which makes exactly 55. A 60-character
     * name shows its first 52 characters, then the ellipsis.
     */
    private String getDisplayName() {
        String name = product.getName();
        // Truncate long names
        return name.length() > 55 ? name.substring(0, 52) + "..." : name;
    }

    /**
     * Only the first variation's default sell price is shown. An empty or null variation list
     * yields zero.
     */
    private BigDecimal getDisplayPrice() {
        if (product.getVariations() != null && !product.getVariations().isEmpty()) {
            Variation variation = product.getVariations().get(0);
            return variation.getDefaultSellPrice();
        }
        return BigDecimal.ZERO;
    }


    // Getters and utility methods
    public Product getProduct() {
        return product;
    }
    
    public boolean isVegetarian() {
        return isVegetarian;
    }
    
    public boolean isSpicy() {
        return isSpicy;
    }
    
    public boolean isRecommended() {
        return isRecommended;
    }
    
    /**
     * Null unless the description contained "min", in which case it is 15 whatever number the text
     * gives.
     */
    public BigDecimal getCookingTime() {
        return cookingTimeMinutes;
    }
    
    /**
     * Add custom badge to the card
     */
    public void addCustomBadge(String badgeText, String color) {
        // The key is custom_ plus the lowercased text, so "Gluten Free" and "gluten free" share
        // one entry and the later text wins. The label still shows the text as given.
        badges.put("custom_" + badgeText.toLowerCase(), badgeText);
        applyBadges();
    }
    
    /**
     * Animate add to cart action
     */
    public void animateAddToCart() {
        // Scale pulse animation
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), this);
        // Grows to 1.05 over 200 ms and auto-reverses, ending back at 1.0 after 400 ms.
        scale.setFromX(1.0);
        scale.setFromY(1.0);
        scale.setToX(1.05);
        scale.setToY(1.05);
        scale.setAutoReverse(true);
        scale.setCycleCount(2);
        
        // Price flash
        Timeline priceFlash = new Timeline(
            new KeyFrame(Duration.ZERO, 
                new KeyValue(priceLabel.styleProperty(), "-fx-text-fill: #2ecc71; -fx-font-size: 18;")),
            new KeyFrame(Duration.millis(300), 
                new KeyValue(priceLabel.styleProperty(), "-fx-text-fill: #2ecc71; -fx-font-size: 18;")),
            new KeyFrame(Duration.millis(600), 
                new KeyValue(priceLabel.styleProperty(), "-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #0857a5;"))
        );
        
        // Both animations start together, so the pulse and the price flash overlap.
        scale.play();
        priceFlash.play();
    }
    
    /**
     * Reload the image when updated
     */
    public void reloadImage() {
        // imageUrl is assigned only in the constructor, so this repeats the same lookup and shows
        // the loading label again. A placeholder left by an earlier failed load stays in place
        // beneath the image.
        loadRestaurantImageAsync();
    }
}
