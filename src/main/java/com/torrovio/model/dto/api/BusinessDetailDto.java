/*
 * Holds one business's settings and related records for the JSON API, and converts them to and
 * from the Business entity. fromEntity reads an entity through the Lombok builder. It turns enum
 * values into their constant names and parses the entity's JSON text columns into maps, lists or
 * plain objects. toEntity does the reverse on a given or new entity: it writes names back through
 * valueOf and serializes maps and lists to JSON text. Each conversion makes one ObjectMapper and
 * passes it to every helper it calls. Parse or write failures are logged and replaced with empty
 * or null values, not thrown.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.model.Business;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTO for {@link com.torrovio.model.Business} for API JSON serialization/deserialization
 */
@Data
@Builder
public class BusinessDetailDto {

    /**
     * Shared by the static parse helpers and the instance write helpers. They log a failed JSON
     * conversion here and then return a fallback value instead of throwing.
     */
    private static final Logger log = LoggerFactory.getLogger(BusinessDetailDto.class);

    // Basic identification
    private Long id;
    private String name;
    /**
     * Jackson reads and writes this field under the snake_case key in the annotation. Fields with
     * no annotation, such as id, name and logo, use their Java names as JSON keys.
     */
    @JsonProperty("currency_id")
    private Long currencyId;
    @JsonProperty("country_id")
    private Long countryId;

    // Tax information
    @JsonProperty("start_date")
    private LocalDate startDate;
    @JsonProperty("tax_number_1")
    private String taxNumber1;
    @JsonProperty("tax_label_1")
    private String taxLabel1;
    @JsonProperty("tax_number_2")
    private String taxNumber2;
    @JsonProperty("tax_label_2")
    private String taxLabel2;
    /**
     * Kept as a Long and copied unchanged in both directions. Neither conversion checks that it
     * matches an entry in taxRates.
     */
    @JsonProperty("default_sales_tax")
    private Long defaultSalesTax;

    // Business settings
    @JsonProperty("default_profit_percent")
    private BigDecimal defaultProfitPercent;
    @JsonProperty("owner_id")
    private Long ownerId;
    @JsonProperty("time_zone")
    private String timeZone;
    /**
     * Copied as is in both directions, with no check that the value lies within the months of a
     * year.
     */
    @JsonProperty("fy_start_month")
    private Integer fyStartMonth;
    /**
     * Holds an enum constant's exact name, which fromEntity produces with name(). toEntity passes
     * it to Business.AccountingMethod.valueOf. Any other text, including the same letters in a
     * different case, makes valueOf throw IllegalArgumentException.
     */
    @JsonProperty("accounting_method")
    private String accountingMethod; // Will be converted to enum
    @JsonProperty("default_sales_discount")
    private BigDecimal defaultSalesDiscount;
    /**
     * Follows the same rule as accountingMethod, checked against Business.SellPriceTax.
     */
    @JsonProperty("sell_price_tax")
    private String sellPriceTax; // Will be converted to enum

    // Branding
    private String logo;
    @JsonProperty("sku_prefix")
    private String skuPrefix;

    // Product settings
    @JsonProperty("enable_product_expiry")
    private Boolean enableProductExpiry;
    /**
     * Must name a Business.ExpiryType constant exactly, or toEntity throws when it reaches this
     * field.
     */
    @JsonProperty("expiry_type")
    private String expiryType; // Will be converted to enum
    /**
     * Must name a Business.OnProductExpiry constant exactly, or toEntity throws when it reaches
     * this field.
     */
    @JsonProperty("on_product_expiry")
    private String onProductExpiry; // Will be converted to enum
    @JsonProperty("stop_selling_before")
    private Integer stopSellingBefore;
    @JsonProperty("enable_tooltip")
    private Boolean enableTooltip;
    @JsonProperty("purchase_in_diff_currency")
    private Boolean purchaseInDiffCurrency;
    @JsonProperty("purchase_currency_id")
    private Long purchaseCurrencyId;
    @JsonProperty("p_exchange_rate")
    private BigDecimal pExchangeRate;
    @JsonProperty("transaction_edit_days")
    private Integer transactionEditDays;
    @JsonProperty("stock_expiry_alert_days")
    private Integer stockExpiryAlertDays;

    // Settings objects
    @JsonProperty("keyboard_shortcuts")
    private Map<String, Object> keyboardShortcuts;
    @JsonProperty("pos_settings")
    private Map<String, Object> posSettings;
    @JsonProperty("weighing_scale_setting")
    private Map<String, Object> weighingScaleSetting;
    /**
     * Typed as Object so the column may hold any JSON shape, such as an object, array or scalar.
     * Unlike the Map fields, a missing or unreadable value stays null here.
     */
    @JsonProperty("manufacturing_settings")
    private Object manufacturingSettings;
    @JsonProperty("essentials_settings")
    private Object essentialsSettings;

    // Integration settings
    @JsonProperty("woocommerce_wh_oc_secret")
    private String woocommerceWhOcSecret;
    @JsonProperty("woocommerce_wh_ou_secret")
    private String woocommerceWhOuSecret;
    @JsonProperty("woocommerce_wh_od_secret")
    private String woocommerceWhOdSecret;
    @JsonProperty("woocommerce_wh_or_secret")
    private String woocommerceWhOrSecret;

    // Feature toggles
    @JsonProperty("enable_brand")
    private Boolean enableBrand;
    @JsonProperty("enable_category")
    private Boolean enableCategory;
    @JsonProperty("enable_sub_category")
    private Boolean enableSubCategory;
    @JsonProperty("enable_price_tax")
    private Boolean enablePriceTax;
    @JsonProperty("enable_purchase_status")
    private Boolean enablePurchaseStatus;
    @JsonProperty("enable_lot_number")
    private Boolean enableLotNumber;
    @JsonProperty("default_unit")
    private Integer defaultUnit;
    @JsonProperty("enable_sub_units")
    private Boolean enableSubUnits;
    @JsonProperty("enable_racks")
    private Boolean enableRacks;
    @JsonProperty("enable_row")
    private Boolean enableRow;
    @JsonProperty("enable_position")
    private Boolean enablePosition;
    @JsonProperty("enable_editing_product_from_purchase")
    private Boolean enableEditingProductFromPurchase;
    /**
     * The JSON key is sales_cmsn_agnt. Must name a Business.SalesCommissionAgent constant exactly
     * for toEntity.
     */
    @JsonProperty("sales_cmsn_agnt")
    private String salesCommissionAgent; // Will be converted to enum
    @JsonProperty("item_addition_method")
    private Integer itemAdditionMethod;
    @JsonProperty("enable_inline_tax")
    private Boolean enableInlineTax;
    /**
     * Must name a Business.CurrencySymbolPlacement constant exactly for toEntity.
     */
    @JsonProperty("currency_symbol_placement")
    private String currencySymbolPlacement; // Will be converted to enum
    /**
     * Modules that are enabled for the business.
     * The entity stores this as a JSON string; this DTO holds it as a List<String>.
     */
    @JsonProperty("enabled_modules")
    private List<String> enabledModules;

    // Display settings
    @JsonProperty("date_format")
    private String dateFormat;
    @JsonProperty("time_format")
    private String timeFormat;
    /**
     * Parsed from and written to JSON text in the same way as the other Map settings.
     */
    @JsonProperty("ref_no_prefixes")
    private Map<String, Object> refNoPrefixes;
    @JsonProperty("theme_color")
    private String themeColor;

    // Creator and reward points
    @JsonProperty("created_by")
    private Long createdBy;
    @JsonProperty("enable_rp")
    private Boolean enableRewardPoints;
    @JsonProperty("rp_name")
    private String rewardPointsName;
    @JsonProperty("amount_for_unit_rp")
    private BigDecimal amountForUnitRewardPoint;
    @JsonProperty("min_order_total_for_rp")
    private BigDecimal minOrderTotalForRewardPoint;
    @JsonProperty("max_rp_per_order")
    private Integer maxRewardPointsPerOrder;
    @JsonProperty("redeem_amount_per_unit_rp")
    private BigDecimal redeemAmountPerUnitRewardPoint;
    @JsonProperty("min_order_total_for_redeem")
    private BigDecimal minOrderTotalForRedeem;
    @JsonProperty("min_redeem_point")
    private Integer minRedeemPoint;
    @JsonProperty("max_redeem_point")
    private Integer maxRedeemPoint;
    @JsonProperty("rp_expiry_period")
    private Integer rewardPointsExpiryPeriod;
    /**
     * Must name a Business.RewardPointsExpiryType constant exactly for toEntity.
     */
    @JsonProperty("rp_expiry_type")
    private String rewardPointsExpiryType; // Will be converted to enum

    // Communication settings
    @JsonProperty("email_settings")
    private Map<String, Object> emailSettings;
    @JsonProperty("sms_settings")
    private Map<String, Object> smsSettings;
    @JsonProperty("custom_labels")
    private Map<String, Object> customLabels;
    @JsonProperty("common_settings")
    private Map<String, Object> commonSettings;

    // System fields
    @JsonProperty("is_active")
    private Boolean isActive;
    /**
     * When null, toEntity leaves the entity's existing creation time unchanged.
     */
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    /**
     * toEntity copies this even when it is null, so a DTO without it clears the entity's update
     * time.
     */
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    @JsonProperty("offline_sync")
    private Boolean offlineSync;
    @JsonProperty("shop_slug")
    private String shopSlug;
    @JsonProperty("shop_settings")
    private Map<String, Object> shopSettings;

    // Related entities
    @JsonProperty("subscription_data")
    private SubscriptionDataDto subscriptionData;
    private List<LocationDto> locations;
    private CurrencyDto currency;
    private List<PrinterDto> printers;
    @JsonProperty("invoice_layouts")
    private List<InvoiceLayoutDto> invoiceLayouts;
    @JsonProperty("invoice_schemes")
    private List<InvoiceSchemeDto> invoiceSchemes;
    @JsonProperty("mpesa_clients")
    private List<MpesaClientDto> mpesaClients;
    private List<UserDto> users;
    private UserDto owner;
    private CountryDto country;
    private List<SubscriptionDto> subscriptions;
    @JsonProperty("tax_rates")
    private List<TaxRateDto> taxRates;
    private List<TerminalDto> terminals;
    /**
     * Elements have no fixed type. Jackson fills the list with whatever shapes the JSON array
     * contains.
     */
    private List<Object> barcodes;
    @JsonProperty("variation_templates")
    private List<VariationTemplateDto> variationTemplates;
    @JsonProperty("restaurant_tables")
    private List<RestaurantTableDto> restaurantTables;
    @JsonProperty("roles")
    private List<RoleDto> roles;

    public BusinessDetailDto() {
    }

    /**
     * The Lombok builder that fromEntity uses calls this constructor with every field in
     * declaration order. Adding, removing or reordering a field therefore needs the same change to
     * this parameter list.
     */
    public BusinessDetailDto(Long id, String name, Long currencyId, Long countryId, LocalDate startDate,
                         String taxNumber1, String taxLabel1, String taxNumber2, String taxLabel2,
                         Long defaultSalesTax, BigDecimal defaultProfitPercent, Long ownerId,
                         String timeZone, Integer fyStartMonth, String accountingMethod,
                         BigDecimal defaultSalesDiscount, String sellPriceTax, String logo,
                         String skuPrefix, Boolean enableProductExpiry, String expiryType,
                         String onProductExpiry, Integer stopSellingBefore, Boolean enableTooltip,
                         Boolean purchaseInDiffCurrency, Long purchaseCurrencyId,
                         BigDecimal pExchangeRate, Integer transactionEditDays,
                         Integer stockExpiryAlertDays, Map<String, Object> keyboardShortcuts,
                         Map<String, Object> posSettings, Map<String, Object> weighingScaleSetting,
                         Object manufacturingSettings, Object essentialsSettings,
                         String woocommerceWhOcSecret, String woocommerceWhOuSecret,
                         String woocommerceWhOdSecret, String woocommerceWhOrSecret,
                         Boolean enableBrand, Boolean enableCategory, Boolean enableSubCategory,
                         Boolean enablePriceTax, Boolean enablePurchaseStatus, Boolean enableLotNumber,
                         Integer defaultUnit, Boolean enableSubUnits, Boolean enableRacks,
                         Boolean enableRow, Boolean enablePosition, Boolean enableEditingProductFromPurchase,
                         String salesCommissionAgent, Integer itemAdditionMethod, Boolean enableInlineTax,
                         String currencySymbolPlacement, List<String> enabledModules, String dateFormat,
                         String timeFormat, Map<String, Object> refNoPrefixes, String themeColor,
                         Long createdBy, Boolean enableRewardPoints, String rewardPointsName,
                         BigDecimal amountForUnitRewardPoint, BigDecimal minOrderTotalForRewardPoint,
                         Integer maxRewardPointsPerOrder, BigDecimal redeemAmountPerUnitRewardPoint,
                         BigDecimal minOrderTotalForRedeem, Integer minRedeemPoint,
                         Integer maxRedeemPoint, Integer rewardPointsExpiryPeriod,
                         String rewardPointsExpiryType, Map<String, Object> emailSettings,
                         Map<String, Object> smsSettings, Map<String, Object> customLabels,
                         Map<String, Object> commonSettings, Boolean isActive, LocalDateTime createdAt,
                         LocalDateTime updatedAt, Boolean offlineSync, String shopSlug,
                         Map<String, Object> shopSettings, SubscriptionDataDto subscriptionData,
                         List<LocationDto> locations, CurrencyDto currency,
                         List<PrinterDto> printers, List<InvoiceLayoutDto> invoiceLayouts,
                         List<InvoiceSchemeDto> invoiceSchemes, List<MpesaClientDto> mpesaClients,
                         List<UserDto> users, UserDto owner, CountryDto country,
                         List<SubscriptionDto> subscriptions, List<TaxRateDto> taxRates,
                         List<TerminalDto> terminals, List<Object> barcodes,
                         List<VariationTemplateDto> variationTemplates,
                         List<RestaurantTableDto> restaurantTables, List<RoleDto> roles) {
        // Each argument is stored by reference. A list or map passed in stays shared with the
        // caller, who can still change it.
        this.id = id;
        this.name = name;
        this.currencyId = currencyId;
        this.countryId = countryId;
        this.startDate = startDate;
        this.taxNumber1 = taxNumber1;
        this.taxLabel1 = taxLabel1;
        this.taxNumber2 = taxNumber2;
        this.taxLabel2 = taxLabel2;
        this.defaultSalesTax = defaultSalesTax;

        this.defaultProfitPercent = defaultProfitPercent;
        this.ownerId = ownerId;
        this.timeZone = timeZone;
        this.fyStartMonth = fyStartMonth;
        this.accountingMethod = accountingMethod;
        this.defaultSalesDiscount = defaultSalesDiscount;
        this.sellPriceTax = sellPriceTax;
        this.logo = logo;
        this.skuPrefix = skuPrefix;
        this.enableProductExpiry = enableProductExpiry;

        this.expiryType = expiryType;
        this.onProductExpiry = onProductExpiry;
        this.stopSellingBefore = stopSellingBefore;
        this.enableTooltip = enableTooltip;
        this.purchaseInDiffCurrency = purchaseInDiffCurrency;
        this.purchaseCurrencyId = purchaseCurrencyId;
        this.pExchangeRate = pExchangeRate;
        this.transactionEditDays = transactionEditDays;
        this.stockExpiryAlertDays = stockExpiryAlertDays;

        this.keyboardShortcuts = keyboardShortcuts;
        this.posSettings = posSettings;
        this.weighingScaleSetting = weighingScaleSetting;
        this.manufacturingSettings = manufacturingSettings;
        this.essentialsSettings = essentialsSettings;
        this.woocommerceWhOcSecret = woocommerceWhOcSecret;
        this.woocommerceWhOuSecret = woocommerceWhOuSecret;
        this.woocommerceWhOdSecret = woocommerceWhOdSecret;
        this.woocommerceWhOrSecret = woocommerceWhOrSecret;

        this.enableBrand = enableBrand;
        this.enableCategory = enableCategory;
        this.enableSubCategory = enableSubCategory;
        this.enablePriceTax = enablePriceTax;
        this.enablePurchaseStatus = enablePurchaseStatus;
        this.enableLotNumber = enableLotNumber;
        this.defaultUnit = defaultUnit;
        this.enableSubUnits = enableSubUnits;
        this.enableRacks = enableRacks;
        this.enableRow = enableRow;
        this.enablePosition = enablePosition;
        this.enableEditingProductFromPurchase = enableEditingProductFromPurchase;
        this.salesCommissionAgent = salesCommissionAgent;
        this.itemAdditionMethod = itemAdditionMethod;
        this.enableInlineTax = enableInlineTax;
        this.currencySymbolPlacement = currencySymbolPlacement;
        this.enabledModules = enabledModules;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.refNoPrefixes = refNoPrefixes;
        this.themeColor = themeColor;

        this.createdBy = createdBy;
        this.enableRewardPoints = enableRewardPoints;
        this.rewardPointsName = rewardPointsName;
        this.amountForUnitRewardPoint = amountForUnitRewardPoint;
        this.minOrderTotalForRewardPoint = minOrderTotalForRewardPoint;
        this.maxRewardPointsPerOrder = maxRewardPointsPerOrder;
        this.redeemAmountPerUnitRewardPoint = redeemAmountPerUnitRewardPoint;
        this.minOrderTotalForRedeem = minOrderTotalForRedeem;
        this.minRedeemPoint = minRedeemPoint;
        this.maxRedeemPoint = maxRedeemPoint;
        this.rewardPointsExpiryPeriod = rewardPointsExpiryPeriod;
        this.rewardPointsExpiryType = rewardPointsExpiryType;
        this.emailSettings = emailSettings;
        this.smsSettings = smsSettings;
        this.customLabels = customLabels;
        this.commonSettings = commonSettings;

        this.isActive = isActive;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.offlineSync = offlineSync;
        this.shopSlug = shopSlug;
        this.shopSettings = shopSettings;

        this.subscriptionData = subscriptionData;
        this.locations = locations;
        this.currency = currency;
        this.printers = printers;
        this.invoiceLayouts = invoiceLayouts;
        this.invoiceSchemes = invoiceSchemes;
        this.mpesaClients = mpesaClients;
        this.users = users;
        this.owner = owner;
        this.country = country;
        this.subscriptions = subscriptions;
        this.taxRates = taxRates;
        this.terminals = terminals;
        this.barcodes = barcodes;
        this.variationTemplates = variationTemplates;
        this.restaurantTables = restaurantTables;
        this.roles = roles;
    }

    /**
     * Create a BusinessDetailDto from a Business entity
     * 
     * @param entity The Business entity
     * @return The corresponding BusinessDetailDto, or null if the entity is null
     */
    public static BusinessDetailDto fromEntity(Business entity) {
        // A null entity gives null, not an empty DTO, so callers mapping a missing record must
        // handle null.
        if (entity == null) {
            return null;
        }

        // A fresh mapper with default settings. It only reads the entity's JSON text columns, so
        // the date fields are copied as objects and never pass through it.
        ObjectMapper objectMapper = new ObjectMapper();

        // Any builder property not set below stays null in the result. This covers the webhook
        // secrets and all related entities.
        return builder()
                .id(entity.getId())
                .name(entity.getName())
                .currencyId(entity.getCurrencyId())
                .countryId(entity.getCountryId())
                .startDate(entity.getStartDate())
                .taxNumber1(entity.getTaxNumber1())
                .taxLabel1(entity.getTaxLabel1())
                .taxNumber2(entity.getTaxNumber2())
                .taxLabel2(entity.getTaxLabel2())
                .defaultSalesTax(entity.getDefaultSalesTax())
                .defaultProfitPercent(entity.getDefaultProfitPercent())
                .ownerId(entity.getOwnerId())
                .timeZone(entity.getTimeZone())
                .fyStartMonth(entity.getFyStartMonth())
                .accountingMethod(entity.getAccountingMethod() != null ? 
                                 entity.getAccountingMethod().name() : null)
                .defaultSalesDiscount(entity.getDefaultSalesDiscount())
                .sellPriceTax(entity.getSellPriceTax() != null ? 
                             entity.getSellPriceTax().name() : null)
                .logo(entity.getLogo())
                .skuPrefix(entity.getSkuPrefix())
                .enableProductExpiry(entity.getEnableProductExpiry())
                .expiryType(entity.getExpiryType() != null ? 
                           entity.getExpiryType().name() : null)
                .onProductExpiry(entity.getOnProductExpiry() != null ? 
                                entity.getOnProductExpiry().name() : null)
                .stopSellingBefore(entity.getStopSellingBefore())
                .enableTooltip(entity.getEnableTooltip())
                .purchaseInDiffCurrency(entity.getPurchaseInDiffCurrency())
                .purchaseCurrencyId(entity.getPurchaseCurrencyId())
                .pExchangeRate(entity.getPExchangeRate())
                .transactionEditDays(entity.getTransactionEditDays())
                .stockExpiryAlertDays(entity.getStockExpiryAlertDays())
                .enableBrand(entity.getEnableBrand())
                .enableCategory(entity.getEnableCategory())
                .enableSubCategory(entity.getEnableSubCategory())
                .enablePriceTax(entity.getEnablePriceTax())
                .enablePurchaseStatus(entity.getEnablePurchaseStatus())
                .enableLotNumber(entity.getEnableLotNumber())
                .defaultUnit(entity.getDefaultUnit())
                .enableSubUnits(entity.getEnableSubUnits())
                .enableRacks(entity.getEnableRacks())
                .enableRow(entity.getEnableRow())
                .enablePosition(entity.getEnablePosition())
                .enableEditingProductFromPurchase(entity.getEnableEditingProductFromPurchase())
                .salesCommissionAgent(entity.getSalesCommissionAgent() != null ? 
                                     entity.getSalesCommissionAgent().name() : null)
                .itemAdditionMethod(entity.getItemAdditionMethod())
                .enableInlineTax(entity.getEnableInlineTax())
                .currencySymbolPlacement(entity.getCurrencySymbolPlacement() != null ? 
                                        entity.getCurrencySymbolPlacement().name() : null)
                .dateFormat(entity.getDateFormat())
                .timeFormat(entity.getTimeFormat())
                .themeColor(entity.getThemeColor())
                .createdBy(entity.getCreatedBy())
                .enableRewardPoints(entity.getEnableRewardPoints())
                .rewardPointsName(entity.getRewardPointsName())
                .amountForUnitRewardPoint(entity.getAmountForUnitRewardPoint())
                .minOrderTotalForRewardPoint(entity.getMinOrderTotalForRewardPoint())
                .maxRewardPointsPerOrder(entity.getMaxRewardPointsPerOrder())
                .redeemAmountPerUnitRewardPoint(entity.getRedeemAmountPerUnitRewardPoint())
                .minOrderTotalForRedeem(entity.getMinOrderTotalForRedeem())
                .minRedeemPoint(entity.getMinRedeemPoint())
                .maxRedeemPoint(entity.getMaxRedeemPoint())
                .rewardPointsExpiryPeriod(entity.getRewardPointsExpiryPeriod())
                .rewardPointsExpiryType(entity.getRewardPointsExpiryType() != null ? 
                                       entity.getRewardPointsExpiryType().name() : null)
                .isActive(entity.getIsActive())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .offlineSync(entity.getOfflineSync())
                .shopSlug(entity.getShopSlug())
                // Handle JSON fields
                .keyboardShortcuts(stringToMap(entity.getKeyboardShortcuts(), objectMapper))
                .posSettings(stringToMap(entity.getPosSettings(), objectMapper))
                .weighingScaleSetting(stringToMap(entity.getWeighingScaleSetting(), objectMapper))
                .manufacturingSettings(stringToObject(entity.getManufacturingSettings(), objectMapper))
                .essentialsSettings(stringToObject(entity.getEssentialsSettings(), objectMapper))
                .refNoPrefixes(stringToMap(entity.getRefNoPrefixes(), objectMapper))
                .emailSettings(stringToMap(entity.getEmailSettings(), objectMapper))
                .smsSettings(stringToMap(entity.getSmsSettings(), objectMapper))
                .customLabels(stringToMap(entity.getCustomLabels(), objectMapper))
                .commonSettings(stringToMap(entity.getCommonSettings(), objectMapper))
                .shopSettings(stringToMap(entity.getShopSettings(), objectMapper))
                // Handle enabled modules
                .enabledModules(stringToList(entity.getEnabledModules(), objectMapper))
                .build();
    }

    /**
     * Copy this DTO's values into a Business entity
     * 
     * @param business The entity to fill, or null to create a new one
     * @return The filled Business entity
     */
    public Business toEntity(Business business) {

        // With no target entity a new one is built, so the same method serves both inserts and
        // updates.
        if (business == null) {
            business = new Business();
        }

        // One mapper serves every write helper in this call.
        ObjectMapper objectMapper = new ObjectMapper();

        // The id and creation time are copied only when the DTO has them, so a DTO without them
        // applied to an existing entity keeps the entity's own; the update time is always copied.
        if (this.id != null) {
            business.setId(this.id);
        }
        // Plain fields are copied even when null, so applying a partly filled DTO to an existing
        // entity clears every plain field the DTO leaves out. Only id, createdAt and the enum
        // fields keep the entity's value when the DTO's is null.
        business.setName(this.name);
        business.setCurrencyId(this.currencyId);
        business.setCountryId(this.countryId);
        business.setStartDate(this.startDate);
        business.setTaxNumber1(this.taxNumber1);
        business.setTaxLabel1(this.taxLabel1);
        business.setTaxNumber2(this.taxNumber2);
        business.setTaxLabel2(this.taxLabel2);
        business.setDefaultSalesTax(this.defaultSalesTax);

        business.setDefaultProfitPercent(this.defaultProfitPercent);
        business.setOwnerId(this.ownerId);
        business.setTimeZone(this.timeZone);
        business.setFyStartMonth(this.fyStartMonth);

        // A null name keeps the entity's current enum. An unknown name makes valueOf throw
        // IllegalArgumentException out of toEntity. By then the fields above are already written,
        // so a passed-in entity is left partly changed.
        if (this.accountingMethod != null) {
            business.setAccountingMethod(Business.AccountingMethod.valueOf(this.accountingMethod));
        }

        business.setDefaultSalesDiscount(this.defaultSalesDiscount);

        // Same null-keeps and unknown-throws rule as accountingMethod.
        if (this.sellPriceTax != null) {
            business.setSellPriceTax(Business.SellPriceTax.valueOf(this.sellPriceTax));
        }

        business.setLogo(this.logo);
        business.setSkuPrefix(this.skuPrefix);
        business.setEnableProductExpiry(this.enableProductExpiry);

        // Same rule. A bad name here throws after the tax, profit and branding fields are already
        // set.
        if (this.expiryType != null) {
            business.setExpiryType(Business.ExpiryType.valueOf(this.expiryType));
        }

        // Same rule as the other enum conversions.
        if (this.onProductExpiry != null) {
            business.setOnProductExpiry(Business.OnProductExpiry.valueOf(this.onProductExpiry));
        }

        business.setStopSellingBefore(this.stopSellingBefore);
        business.setEnableTooltip(this.enableTooltip);
        business.setPurchaseInDiffCurrency(this.purchaseInDiffCurrency);
        business.setPurchaseCurrencyId(this.purchaseCurrencyId);
        business.setPExchangeRate(this.pExchangeRate);

        business.setTransactionEditDays(this.transactionEditDays);
        business.setStockExpiryAlertDays(this.stockExpiryAlertDays);

        business.setEnableBrand(this.enableBrand);
        business.setEnableCategory(this.enableCategory);
        business.setEnableSubCategory(this.enableSubCategory);
        business.setEnablePriceTax(this.enablePriceTax);
        business.setEnablePurchaseStatus(this.enablePurchaseStatus);
        business.setEnableLotNumber(this.enableLotNumber);
        business.setDefaultUnit(this.defaultUnit);
        business.setEnableSubUnits(this.enableSubUnits);
        business.setEnableRacks(this.enableRacks);
        business.setEnableRow(this.enableRow);
        business.setEnablePosition(this.enablePosition);
        business.setEnableEditingProductFromPurchase(this.enableEditingProductFromPurchase);

        // Same rule as the other enum conversions.
        if (this.salesCommissionAgent != null) {
            business.setSalesCommissionAgent(Business.SalesCommissionAgent.valueOf(this.salesCommissionAgent));
        }

        business.setItemAdditionMethod(this.itemAdditionMethod);
        business.setEnableInlineTax(this.enableInlineTax);

        // Same rule as the other enum conversions.
        if (this.currencySymbolPlacement != null) {
            business.setCurrencySymbolPlacement(Business.CurrencySymbolPlacement.valueOf(this.currencySymbolPlacement));
        }

        business.setDateFormat(this.dateFormat);
        business.setTimeFormat(this.timeFormat);
        business.setThemeColor(this.themeColor);

        // Copied even when null, like the other plain fields. It does not get the keep-existing
        // treatment that createdAt has.
        business.setCreatedBy(this.createdBy);
        business.setEnableRewardPoints(this.enableRewardPoints);
        business.setRewardPointsName(this.rewardPointsName);
        business.setAmountForUnitRewardPoint(this.amountForUnitRewardPoint);
        business.setMinOrderTotalForRewardPoint(this.minOrderTotalForRewardPoint);
        business.setMaxRewardPointsPerOrder(this.maxRewardPointsPerOrder);
        business.setRedeemAmountPerUnitRewardPoint(this.redeemAmountPerUnitRewardPoint);
        business.setMinOrderTotalForRedeem(this.minOrderTotalForRedeem);
        business.setMinRedeemPoint(this.minRedeemPoint);
        business.setMaxRedeemPoint(this.maxRedeemPoint);
        business.setRewardPointsExpiryPeriod(this.rewardPointsExpiryPeriod);

        // Same rule. Everything except the system and JSON fields has already been written when
        // this conversion runs.
        if (this.rewardPointsExpiryType != null) {
            business.setRewardPointsExpiryType(Business.RewardPointsExpiryType.valueOf(this.rewardPointsExpiryType));
        }

        business.setIsActive(this.isActive);
        if (this.createdAt != null) {
            business.setCreatedAt(this.createdAt);
        }
        business.setUpdatedAt(this.updatedAt);
        business.setOfflineSync(this.offlineSync);
        business.setShopSlug(this.shopSlug);

        // Handle JSON fields

        business.setKeyboardShortcuts(mapToString(this.keyboardShortcuts, objectMapper));
        // Maps are always written as text, never null. For example, a null keyboardShortcuts
        // column read by fromEntity becomes an empty map, and toEntity then writes "{}" back, so a
        // round trip turns a null column into "{}".
        business.setPosSettings(mapToString(this.posSettings, objectMapper));
        business.setWeighingScaleSetting(mapToString(this.weighingScaleSetting, objectMapper));
        // Unlike the Map fields, a null value stays null in the entity rather than becoming "{}".
        business.setManufacturingSettings(objectToString(this.manufacturingSettings, objectMapper));
        business.setEssentialsSettings(objectToString(this.essentialsSettings, objectMapper));
        business.setRefNoPrefixes(mapToString(this.refNoPrefixes, objectMapper));
        business.setEmailSettings(mapToString(this.emailSettings, objectMapper));
        business.setSmsSettings(mapToString(this.smsSettings, objectMapper));
        business.setCustomLabels(mapToString(this.customLabels, objectMapper));
        business.setCommonSettings(mapToString(this.commonSettings, objectMapper));
        business.setShopSettings(mapToString(this.shopSettings, objectMapper));

        // Handle enabled modules

        business.setEnabledModules(modulesToString(objectMapper));

        // When an entity was passed in, this is the same instance with its fields overwritten, not
        // a copy.
        return business;
    }

    /**
     * Convert a Map to a JSON string
     * 
     * @param map The Map to convert
     * @param objectMapper The ObjectMapper to use
     * @return The JSON string
     */
    private String mapToString(Map<String, Object> map, ObjectMapper objectMapper) {
        // Null and empty maps both give "{}". This keeps the column non-null and matches the
        // fallback used on a write failure.
        if (map == null || map.isEmpty()) {
            return "{}";
        }
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // The failure is logged and "{}" is stored, so the entity's earlier value for this
            // column is replaced rather than kept.
            log.error("Error converting map to JSON string", e);
            return "{}";
        }
    }

    /**
     * Convert an Object to a JSON string
     * 
     * @param object The Object to convert
     * @param objectMapper The ObjectMapper to use
     * @return The JSON string
     */
    private String objectToString(Object object, ObjectMapper objectMapper) {
        // A null value gives null rather than "{}". That is how a missing manufacturingSettings or
        // essentialsSettings stays missing through a round trip.
        if (object == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            log.error("Error converting object to JSON string", e);
            // On a write failure the entity receives null for this column, after the error is
            // logged.
            return null;
        }
    }

    /**
     * Reads this.enabledModules directly instead of taking an argument like the other helpers. For
     * example, ["a","b"] becomes the JSON text of a two-string array, while null or empty gives
     * "[]". The value starts as "[]", so a write failure also gives "[]".
     */
    private String modulesToString(ObjectMapper objectMapper) {
        String enabledModulesStr = "[]";
        if (this.enabledModules != null && !this.enabledModules.isEmpty()) {
            try {
                enabledModulesStr = objectMapper.writeValueAsString(this.enabledModules);
            } catch (JsonProcessingException e) {
                // Only the exception is logged, and the method goes on to return the "[]" it
                // started with.
                log.error(e.getMessage(), e);
            }
        }
        return enabledModulesStr;
    }
    /**
     * Convert a JSON string to a Map
     * 
     * @param json The JSON string to convert
     * @param objectMapper The ObjectMapper to use
     * @return The Map
     */
    private static Map<String, Object> stringToMap(String json, ObjectMapper objectMapper) {
        // Static so the static fromEntity can call it. Null or empty text gives a new, modifiable
        // HashMap, so callers can add entries without a null check.
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // The diamond lets the compiler infer Map<String, Object> from the return type. Valid
            // JSON that is not an object, such as an array, raises a mapping exception, which is
            // caught below.
            return objectMapper.readValue(json, new TypeReference<>() {});
        } catch (JsonProcessingException e) {
            // A parse failure is logged and an empty map is returned, the same as for a missing
            // column.
            log.error("Error converting JSON string to map", e);
            return new HashMap<>();
        }
    }

    /**
     * Convert a JSON string to an Object
     * 
     * @param json The JSON string to convert
     * @param objectMapper The ObjectMapper to use
     * @return The Object
     */
    private static Object stringToObject(String json, ObjectMapper objectMapper) {
        // Empty text counts as no value here and gives null, matching objectToString, which writes
        // null back.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Parsing into Object.class makes Jackson build its untyped shapes: maps for objects,
            // lists for arrays, and plain strings, numbers and booleans for scalars.
            return objectMapper.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            log.error("Error converting JSON string to object", e);
            // An unreadable column gives null, so callers see it the same way as an empty one.
            return null;
        }
    }

    /**
     * Convert a JSON string to a List
     * 
     * @param json The JSON string to convert
     * @param objectMapper The ObjectMapper to use
     * @return The List
     */
    private static List<String> stringToList(String json, ObjectMapper objectMapper) {
        // Null or empty text gives a new, modifiable ArrayList, the same result as a column
        // holding "[]".
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The target type is inferred as List<String> from the return type. Text that is not a
            // JSON array, such as "{}", fails here and falls through to the empty list below.
            return objectMapper.readValue(json, new TypeReference<>() {});
        } catch (JsonProcessingException e) {
            log.error("Error converting JSON string to list", e);
            return new ArrayList<>();
        }
    }
}
