/*
 * Maps one business row, holding its tax, currency, stock, expiry, reward-point, numbering and
 * display settings, to the business table. Nothing here generates the id, so it must be set before
 * persist; the JPA callbacks stamp only createdAt and updatedAt. Each enum column is stored by
 * constant name, so renaming a constant stops existing rows from mapping back to it.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Business entity: the business and its settings, synced from the server with the server's id.
 * The settings columns hold JSON text (see BusinessDetailDto).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "business")
public class Business {

    /**
     * No generator and no callback assigns this id, so persisting a Business with a null id fails.
     */
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    /**
     * A plain number, not a JPA association, so nothing loads the Currency or checks that the row
     * exists.
     */
    @Column(name = "currency_id")
    private Long currencyId;

    /**
     * A plain Country id, with no association or foreign-key mapping declared here.
     */
    @Column(name = "country_id")
    private Long countryId;

    /**
     * Date only, with no time of day, unlike the LocalDateTime audit columns.
     */
    @Column(name = "start_date")
    private LocalDate startDate;

    @Column(name = "tax_number_1", length = 100)
    private String taxNumber1;

    /**
     * The column allows at most 10 characters for the label, against 100 for the tax number.
     */
    @Column(name = "tax_label_1", length = 10)
    private String taxLabel1;

    @Column(name = "tax_number_2", length = 100)
    private String taxNumber2;

    @Column(name = "tax_label_2", length = 10)
    private String taxLabel2;

    // Id of a tax rate; SyncService clears it while that rate is not stored yet
    @Column(name = "default_sales_tax")
    private Long defaultSalesTax;

    /**
     * Precision 5 with scale 2 allows up to three integer digits and two decimals, e.g. 12.50, at
     * most 999.99.
     */
    @Column(name = "default_profit_percent", precision = 5, scale = 2)
    private BigDecimal defaultProfitPercent;

    @Column(name = "owner_id")
    private Long ownerId;

    @Column(name = "time_zone", length = 191)
    private String timeZone;

    @Column(name = "fy_start_month")
    private Integer fyStartMonth;

    /**
     * EnumType.STRING writes the constant name, e.g. fifo, not its ordinal, so reordering the
     * constants does not change stored values.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "accounting_method", length = 20)
    private AccountingMethod accountingMethod;

    /**
     * Same 5,2 precision as defaultProfitPercent, so at most 999.99.
     */
    @Column(name = "default_sales_discount", precision = 5, scale = 2)
    private BigDecimal defaultSalesDiscount;

    @Enumerated(EnumType.STRING)
    @Column(name = "sell_price_tax", length = 20)
    private SellPriceTax sellPriceTax;

    @Column(name = "logo", length = 191)
    private String logo;

    @Column(name = "sku_prefix", length = 191)
    private String skuPrefix;

    @Column(name = "enable_product_expiry")
    private Boolean enableProductExpiry;

    @Enumerated(EnumType.STRING)
    @Column(name = "expiry_type", length = 30)
    private ExpiryType expiryType;

    @Enumerated(EnumType.STRING)
    @Column(name = "on_product_expiry", length = 30)
    private OnProductExpiry onProductExpiry;

    @Column(name = "stop_selling_before")
    private Integer stopSellingBefore;

    @Column(name = "enable_tooltip")
    private Boolean enableTooltip;

    @Column(name = "purchase_in_diff_currency")
    private Boolean purchaseInDiffCurrency;

    @Column(name = "purchase_currency_id")
    private Long purchaseCurrencyId;

    /**
     * Scale 3 keeps three decimals, e.g. 1.235. Lombok names the accessors getPExchangeRate and
     * setPExchangeRate.
     */
    @Column(name = "p_exchange_rate", precision = 20, scale = 3)
    private BigDecimal pExchangeRate;

    @Column(name = "transaction_edit_days")
    private Integer transactionEditDays;

    @Column(name = "stock_expiry_alert_days")
    private Integer stockExpiryAlertDays;

    /**
     * These settings columns are opaque strings here; nothing in this class parses them.
     */
    @Column(name = "keyboard_shortcuts", columnDefinition = "TEXT")
    private String keyboardShortcuts;

    @Column(name = "pos_settings", columnDefinition = "TEXT")
    private String posSettings;

    @Column(name = "weighing_scale_setting", columnDefinition = "TEXT")
    private String weighingScaleSetting;

    @Column(name = "manufacturing_settings", columnDefinition = "TEXT")
    private String manufacturingSettings;

    /**
     * Declared LONGTEXT while its siblings are TEXT, so schema generation gives it the larger type
     * on databases that have one.
     */
    @Column(name = "essentials_settings", columnDefinition = "LONGTEXT")
    private String essentialsSettings;

    @Column(name = "enable_brand")
    private Boolean enableBrand;

    @Column(name = "enable_category")
    private Boolean enableCategory;

    @Column(name = "enable_sub_category")
    private Boolean enableSubCategory;

    @Column(name = "enable_price_tax")
    private Boolean enablePriceTax;

    @Column(name = "enable_purchase_status")
    private Boolean enablePurchaseStatus;

    @Column(name = "enable_lot_number")
    private Boolean enableLotNumber;

    @Column(name = "default_unit")
    private Integer defaultUnit;

    @Column(name = "enable_sub_units")
    private Boolean enableSubUnits;

    @Column(name = "enable_racks")
    private Boolean enableRacks;

    @Column(name = "enable_row")
    private Boolean enableRow;

    @Column(name = "enable_position")
    private Boolean enablePosition;

    @Column(name = "enable_editing_product_from_purchase")
    private Boolean enableEditingProductFromPurchase;

    /**
     * The Java name spells out the abbreviated column sales_cmsn_agnt; JPQL queries must use the
     * field name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "sales_cmsn_agnt", length = 30)
    private SalesCommissionAgent salesCommissionAgent;

    @Column(name = "item_addition_method")
    private Integer itemAdditionMethod;

    @Column(name = "enable_inline_tax")
    private Boolean enableInlineTax;

    @Enumerated(EnumType.STRING)
    @Column(name = "currency_symbol_placement", length = 20)
    private CurrencySymbolPlacement currencySymbolPlacement;

    // JSON array of module names
    @Column(name = "enabled_modules", columnDefinition = "TEXT")
    private String enabledModules;

    @Column(name = "date_format", length = 191)
    private String dateFormat;

    @Column(name = "time_format", length = 20)
    private String timeFormat;

    @Column(name = "ref_no_prefixes", columnDefinition = "TEXT")
    private String refNoPrefixes;

    @Column(name = "theme_color", length = 20)
    private String themeColor;

    @Column(name = "created_by")
    private Long createdBy;

    /**
     * The reward-point fields keep spelled-out Java names over their rp columns, e.g.
     * enableRewardPoints for enable_rp.
     */
    @Column(name = "enable_rp")
    private Boolean enableRewardPoints;

    @Column(name = "rp_name", length = 191)
    private String rewardPointsName;

    /**
     * Amounts use precision 22 with scale 4: up to 18 integer digits and four decimals, e.g.
     * 250.0000.
     */
    @Column(name = "amount_for_unit_rp", precision = 22, scale = 4)
    private BigDecimal amountForUnitRewardPoint;

    @Column(name = "min_order_total_for_rp", precision = 22, scale = 4)
    private BigDecimal minOrderTotalForRewardPoint;

    @Column(name = "max_rp_per_order")
    private Integer maxRewardPointsPerOrder;

    @Column(name = "redeem_amount_per_unit_rp", precision = 22, scale = 4)
    private BigDecimal redeemAmountPerUnitRewardPoint;

    @Column(name = "min_order_total_for_redeem", precision = 22, scale = 4)
    private BigDecimal minOrderTotalForRedeem;

    @Column(name = "min_redeem_point")
    private Integer minRedeemPoint;

    @Column(name = "max_redeem_point")
    private Integer maxRedeemPoint;

    @Column(name = "rp_expiry_period")
    private Integer rewardPointsExpiryPeriod;

    @Enumerated(EnumType.STRING)
    @Column(name = "rp_expiry_type", length = 20)
    private RewardPointsExpiryType rewardPointsExpiryType;

    @Column(name = "email_settings", columnDefinition = "TEXT")
    private String emailSettings;

    @Column(name = "sms_settings", columnDefinition = "TEXT")
    private String smsSettings;

    @Column(name = "custom_labels", columnDefinition = "TEXT")
    private String customLabels;

    @Column(name = "common_settings", columnDefinition = "TEXT")
    private String commonSettings;

    @Column(name = "is_active")
    @Builder.Default
    private Boolean isActive = true;

    @Column(name = "offline_sync")
    private Boolean offlineSync;

    @Column(name = "shop_slug", length = 191)
    private String shopSlug;

    @Column(name = "shop_settings", columnDefinition = "TEXT")
    private String shopSettings;

    /**
     * Kept when already set; onCreate fills it only when null.
     */
    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Enum constants are the server's values: the DTO maps the strings with valueOf and they are
    // stored by name.
    public enum AccountingMethod { fifo, lifo, avco }

    /**
     * Constants are lower case to match the stored text; Enum.valueOf is case-sensitive, so e.g.
     * Includes would throw IllegalArgumentException.
     */
    public enum SellPriceTax { includes, excludes }

    public enum ExpiryType { add_expiry, add_manufacturing }

    /**
     * There is no fallback constant; a stored name not listed here cannot be read back into the
     * enum.
     */
    public enum OnProductExpiry { keep_selling, stop_selling, auto_delete }

    public enum SalesCommissionAgent { logged_in_user, user, cmsn_agnt }

    public enum CurrencySymbolPlacement { before, after }

    public enum RewardPointsExpiryType { month, year }

    /**
     * Runs before the first insert; a createdAt set beforehand is kept, while updatedAt is always
     * set to now.
     */
    @PrePersist
    protected void onCreate() {
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    /**
     * Runs before an update is flushed and refreshes only updatedAt.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
