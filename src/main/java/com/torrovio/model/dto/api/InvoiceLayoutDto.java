/*
 * Carries an invoice layout's display settings between API JSON and the InvoiceLayout entity.
 * Jackson reads and writes the fields under the snake_case keys given by @JsonProperty, and fields
 * without that annotation keep their Java names as keys. fromEntity fills a builder from an
 * entity's getters, and toEntity writes the same fields back onto a given or newly created entity
 * through its setters. Lombok supplies accessors, the builder, and the no-argument and
 * all-argument constructors that Jackson and the builder rely on. commonSettings is the one field
 * that neither conversion touches, so it only travels through JSON.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.InvoiceLayout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 发票布局 数据传输对象.
 * <p>
 * 使用 snake_case 进行序列化，每个需要的属性均显式标注 {@code @JsonProperty("snake_case_name")}。
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InvoiceLayoutDto {

    @Getter
    @Setter
    private Long id;

    @Setter
    @Getter
    private String name;

    /**
     * From here on, most fields have a JSON key that differs from the Java name. Clients must use
     * the snake_case key, while Java code uses the camelCase setter.
     */
    @JsonProperty("header_text")
    @Setter
    private String headerText;

    /**
     * Both prefixes are stored and copied as given, and no format check or trimming happens here.
     */
    @JsonProperty("invoice_no_prefix")
    @Setter
    private String invoiceNoPrefix;

    @JsonProperty("quotation_no_prefix")
    @Setter
    private String quotationNoPrefix;

    @JsonProperty("invoice_heading")
    @Setter
    private String invoiceHeading;

    /**
     * The five sub-heading lines are separate keys with the digit appended directly, for example
     * "sub_heading_line3", not an array.
     */
    @JsonProperty("sub_heading_line1")
    @Setter
    private String subHeadingLine1;

    @JsonProperty("sub_heading_line2")
    @Setter
    private String subHeadingLine2;

    @JsonProperty("sub_heading_line3")
    @Setter
    private String subHeadingLine3;

    @JsonProperty("sub_heading_line4")
    @Setter
    private String subHeadingLine4;

    @JsonProperty("sub_heading_line5")
    @Setter
    private String subHeadingLine5;

    /**
     * Separate headings for unpaid and paid invoices sit alongside the general invoiceHeading.
     * Choosing between them is not done in this class.
     */
    @JsonProperty("invoice_heading_not_paid")
    @Setter
    private String invoiceHeadingNotPaid;

    @JsonProperty("invoice_heading_paid")
    @Setter
    private String invoiceHeadingPaid;

    @JsonProperty("quotation_heading")
    @Setter
    private String quotationHeading;

    @JsonProperty("sub_total_label")
    @Setter
    private String subTotalLabel;

    @JsonProperty("discount_label")
    @Setter
    private String discountLabel;

    @JsonProperty("tax_label")
    @Setter
    private String taxLabel;

    @JsonProperty("total_label")
    @Setter
    private String totalLabel;

    @JsonProperty("round_off_label")
    @Setter
    private String roundOffLabel;

    @JsonProperty("total_due_label")
    @Setter
    private String totalDueLabel;

    @JsonProperty("paid_label")
    @Setter
    private String paidLabel;

    /**
     * Boolean wrappers allow three states. A key missing from the request leaves the field null,
     * and toEntity then copies that null onto the entity.
     */
    @JsonProperty("show_client_id")
    @Setter
    private Boolean showClientId;

    @JsonProperty("client_id_label")
    @Setter
    private String clientIdLabel;

    @JsonProperty("client_tax_label")
    @Setter
    private String clientTaxLabel;

    @JsonProperty("date_label")
    @Setter
    private String dateLabel;

    /**
     * Kept as a plain pattern string. Nothing here parses or checks it, so an invalid pattern only
     * surfaces wherever it is later applied.
     */
    @JsonProperty("date_time_format")
    @Setter
    private String dateTimeFormat;

    @JsonProperty("show_time")
    @Setter
    private Boolean showTime;

    @JsonProperty("show_brand")
    @Setter
    private Boolean showBrand;

    @JsonProperty("show_sku")
    @Setter
    private Boolean showSku;

    @JsonProperty("show_cat_code")
    @Setter
    private Boolean showCatCode;

    @JsonProperty("show_expiry")
    @Setter
    private Boolean showExpiry;

    @JsonProperty("show_lot")
    @Setter
    private Boolean showLot;

    @JsonProperty("show_image")
    @Setter
    private Boolean showImage;

    @JsonProperty("show_sale_description")
    @Setter
    private Boolean showSaleDescription;

    @JsonProperty("sales_person_label")
    @Setter
    private String salesPersonLabel;

    @JsonProperty("show_sales_person")
    @Setter
    private Boolean showSalesPerson;

    @JsonProperty("table_product_label")
    @Setter
    private String tableProductLabel;

    @JsonProperty("table_qty_label")
    @Setter
    private String tableQtyLabel;

    @JsonProperty("table_unit_price_label")
    @Setter
    private String tableUnitPriceLabel;

    @JsonProperty("table_subtotal_label")
    @Setter
    private String tableSubtotalLabel;

    @JsonProperty("cat_code_label")
    @Setter
    private String catCodeLabel;

    @Setter
    private String logo;

    @JsonProperty("show_logo")
    @Setter
    private Boolean showLogo;

    @JsonProperty("show_business_name")
    @Setter
    private Boolean showBusinessName;

    @JsonProperty("show_location_name")
    @Setter
    private Boolean showLocationName;

    @JsonProperty("show_landmark")
    @Setter
    private Boolean showLandmark;

    @JsonProperty("show_city")
    @Setter
    private Boolean showCity;

    @JsonProperty("show_state")
    @Setter
    private Boolean showState;

    @JsonProperty("show_zip_code")
    @Setter
    private Boolean showZipCode;

    @JsonProperty("show_country")
    @Setter
    private Boolean showCountry;

    @JsonProperty("show_mobile_number")
    @Setter
    private Boolean showMobileNumber;

    @JsonProperty("show_alternate_number")
    @Setter
    private Boolean showAlternateNumber;

    @JsonProperty("show_email")
    @Setter
    private Boolean showEmail;

    /**
     * The explicit key puts an underscore before the digit ("show_tax_1"). A plain camel-to-snake
     * conversion of showTax1 would give "show_tax1" instead, so the annotation is what fixes the
     * wire name.
     */
    @JsonProperty("show_tax_1")
    @Setter
    private Boolean showTax1;

    @JsonProperty("show_tax_2")
    @Setter
    private Boolean showTax2;

    @JsonProperty("show_barcode")
    @Setter
    private Boolean showBarcode;

    @JsonProperty("show_payments")
    @Setter
    private Boolean showPayments;

    @JsonProperty("show_customer")
    @Setter
    private Boolean showCustomer;

    @JsonProperty("customer_label")
    @Setter
    private String customerLabel;

    @JsonProperty("show_reward_point")
    @Setter
    private Boolean showRewardPoint;

    /**
     * Stored as free text, and no colour syntax is enforced here.
     */
    @JsonProperty("highlight_color")
    @Setter
    private String highlightColor;

    @JsonProperty("footer_text")
    @Setter
    private String footerText;

    @JsonProperty("module_info")
    @Setter
    private String moduleInfo;

    /**
     * An arbitrary JSON object is bound to this map by Jackson. Neither fromEntity nor toEntity
     * copies it, so it is only filled when deserialized from a request and stays null on DTOs
     * built from an entity.
     */
    @JsonProperty("common_settings")
    @Getter
    @Setter
    private Map<String, Object> commonSettings;

    /**
     * For a Boolean wrapper, Lombok generates getIsDefault/setIsDefault. The annotation pins the
     * JSON key to "is_default" regardless of how the accessor name is read.
     */
    @JsonProperty("is_default")
    @Setter
    private Boolean isDefault;

    @JsonProperty("business_id")
    @Getter
    @Setter
    private Long businessId;

    @Getter
    @Setter
    private String design;

    /**
     * The JSON keys use the short "cn_" form while the Java names spell out creditNote. Renaming
     * either side changes the API contract or the builder calls below.
     */
    @JsonProperty("cn_heading")
    @Setter
    private String creditNoteHeading;

    @JsonProperty("cn_no_label")
    @Setter
    private String creditNoteNoLabel;

    @JsonProperty("cn_amount_label")
    @Setter
    private String creditNoteAmountLabel;

    /**
     * Held as a single string. Any list structure inside it is not split or parsed here.
     */
    @JsonProperty("table_tax_headings")
    @Setter
    private String tableTaxHeadings;

    // API: show_previous_bal
    @JsonProperty("show_previous_bal")
    @Setter
    private Boolean showPreviousBalance;

    // API: prev_bal_label
    @JsonProperty("prev_bal_label")
    @Setter
    private String previousBalanceLabel;

    // API: change_return_label
    @JsonProperty("change_return_label")
    @Setter
    private String changeReturnLabel;

    /**
     * The three custom-field settings are opaque strings on both the DTO and the entity, passed
     * through without parsing.
     */
    @JsonProperty("product_custom_fields")
    @Setter
    private String productCustomFields;

    @JsonProperty("contact_custom_fields")
    @Setter
    private String contactCustomFields;

    @JsonProperty("location_custom_fields")
    @Setter
    private String locationCustomFields;

    /**
     * LocalDateTime carries no zone or offset, so the timestamp crosses the API as a local
     * date-time. Its text form depends on how the application's ObjectMapper is configured.
     */
    @JsonProperty("created_at")
    @Setter
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    @Setter
    private LocalDateTime updatedAt;

    /**
     * The JSON key "rc_headers" maps to the longer Java name receiptHeaders.
     */
    @JsonProperty("rc_headers")
    @Setter
    private String receiptHeaders;

    /**
     * 将 Entity 转换为 DTO.
     */
    public static InvoiceLayoutDto fromEntity(final InvoiceLayout entity) {
        // A null entity yields a null DTO rather than an empty one, so callers mapping optional
        // lookups must handle null.
        if (entity == null) {
            return null;
        }

        // Every field except commonSettings is copied by reference. All copied types are String,
        // Boolean, Long or LocalDateTime, which are immutable, so the DTO and entity share no
        // mutable state through them.
        return InvoiceLayoutDto.builder()
            .id(entity.getId())
            .name(entity.getName())
            .headerText(entity.getHeaderText())
            .invoiceNoPrefix(entity.getInvoiceNoPrefix())
            .quotationNoPrefix(entity.getQuotationNoPrefix())
            .invoiceHeading(entity.getInvoiceHeading())
            .subHeadingLine1(entity.getSubHeadingLine1())
            .subHeadingLine2(entity.getSubHeadingLine2())
            .subHeadingLine3(entity.getSubHeadingLine3())
            .subHeadingLine4(entity.getSubHeadingLine4())
            .subHeadingLine5(entity.getSubHeadingLine5())
            .invoiceHeadingNotPaid(entity.getInvoiceHeadingNotPaid())
            .invoiceHeadingPaid(entity.getInvoiceHeadingPaid())
            .quotationHeading(entity.getQuotationHeading())
            .subTotalLabel(entity.getSubTotalLabel())
            .discountLabel(entity.getDiscountLabel())
            .taxLabel(entity.getTaxLabel())
            .totalLabel(entity.getTotalLabel())
            .roundOffLabel(entity.getRoundOffLabel())
            .totalDueLabel(entity.getTotalDueLabel())
            .paidLabel(entity.getPaidLabel())
            .showClientId(entity.getShowClientId())
            .clientIdLabel(entity.getClientIdLabel())
            .clientTaxLabel(entity.getClientTaxLabel())
            .dateLabel(entity.getDateLabel())
            .dateTimeFormat(entity.getDateTimeFormat())
            .showTime(entity.getShowTime())
            .showBrand(entity.getShowBrand())
            .showSku(entity.getShowSku())
            .showCatCode(entity.getShowCatCode())
            .showExpiry(entity.getShowExpiry())
            .showLot(entity.getShowLot())
            .showImage(entity.getShowImage())
            .showSaleDescription(entity.getShowSaleDescription())
            .salesPersonLabel(entity.getSalesPersonLabel())
            .showSalesPerson(entity.getShowSalesPerson())
            .tableProductLabel(entity.getTableProductLabel())
            .tableQtyLabel(entity.getTableQtyLabel())
            .tableUnitPriceLabel(entity.getTableUnitPriceLabel())
            .tableSubtotalLabel(entity.getTableSubtotalLabel())
            .catCodeLabel(entity.getCatCodeLabel())
            .logo(entity.getLogo())
            .showLogo(entity.getShowLogo())
            .showBusinessName(entity.getShowBusinessName())
            .showLocationName(entity.getShowLocationName())
            .showLandmark(entity.getShowLandmark())
            .showCity(entity.getShowCity())
            .showState(entity.getShowState())
            .showZipCode(entity.getShowZipCode())
            .showCountry(entity.getShowCountry())
            .showMobileNumber(entity.getShowMobileNumber())
            .showAlternateNumber(entity.getShowAlternateNumber())
            .showEmail(entity.getShowEmail())
            .showTax1(entity.getShowTax1())
            .showTax2(entity.getShowTax2())
            .showBarcode(entity.getShowBarcode())
            .showPayments(entity.getShowPayments())
            .showCustomer(entity.getShowCustomer())
            .customerLabel(entity.getCustomerLabel())
            .showRewardPoint(entity.getShowRewardPoint())
            .highlightColor(entity.getHighlightColor())
            .footerText(entity.getFooterText())
            .moduleInfo(entity.getModuleInfo())
            .isDefault(entity.getIsDefault())
            .businessId(entity.getBusinessId())
            .design(entity.getDesign())
            .creditNoteHeading(entity.getCreditNoteHeading())
            .creditNoteNoLabel(entity.getCreditNoteNoLabel())
            .creditNoteAmountLabel(entity.getCreditNoteAmountLabel())
            .tableTaxHeadings(entity.getTableTaxHeadings())
            .showPreviousBalance(entity.getShowPreviousBalance())
            .previousBalanceLabel(entity.getPreviousBalanceLabel())
            .changeReturnLabel(entity.getChangeReturnLabel())
            .productCustomFields(entity.getProductCustomFields())
            .contactCustomFields(entity.getContactCustomFields())
            .locationCustomFields(entity.getLocationCustomFields())
            .createdAt(entity.getCreatedAt())
            .updatedAt(entity.getUpdatedAt())
            .receiptHeaders(entity.getReceiptHeaders())
            .build();
    }

    /**
     * 将 DTO 转换为 Entity，entity 为 null 时新建.
     */
    public InvoiceLayout toEntity(InvoiceLayout entity) {
        // With no target supplied, a fresh entity is created. Every field is then set from this
        // DTO, so the result mirrors the DTO field for field.
        if (entity == null) {
            entity = new InvoiceLayout();
        }

        // The setters below run unconditionally, with no null checks. Any DTO field left null
        // overwrites the target entity's existing value with null instead of keeping it, which
        // matters when applying a partial update.
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setHeaderText(this.headerText);
        entity.setInvoiceNoPrefix(this.invoiceNoPrefix);
        entity.setQuotationNoPrefix(this.quotationNoPrefix);
        entity.setInvoiceHeading(this.invoiceHeading);
        entity.setSubHeadingLine1(this.subHeadingLine1);
        entity.setSubHeadingLine2(this.subHeadingLine2);
        entity.setSubHeadingLine3(this.subHeadingLine3);
        entity.setSubHeadingLine4(this.subHeadingLine4);
        entity.setSubHeadingLine5(this.subHeadingLine5);
        entity.setInvoiceHeadingNotPaid(this.invoiceHeadingNotPaid);
        entity.setInvoiceHeadingPaid(this.invoiceHeadingPaid);
        entity.setQuotationHeading(this.quotationHeading);
        entity.setSubTotalLabel(this.subTotalLabel);
        entity.setDiscountLabel(this.discountLabel);
        entity.setTaxLabel(this.taxLabel);
        entity.setTotalLabel(this.totalLabel);
        entity.setRoundOffLabel(this.roundOffLabel);
        entity.setTotalDueLabel(this.totalDueLabel);
        entity.setPaidLabel(this.paidLabel);
        entity.setShowClientId(this.showClientId);
        entity.setClientIdLabel(this.clientIdLabel);
        entity.setClientTaxLabel(this.clientTaxLabel);
        entity.setDateLabel(this.dateLabel);
        entity.setDateTimeFormat(this.dateTimeFormat);
        entity.setShowTime(this.showTime);
        entity.setShowBrand(this.showBrand);
        entity.setShowSku(this.showSku);
        entity.setShowCatCode(this.showCatCode);
        entity.setShowExpiry(this.showExpiry);
        entity.setShowLot(this.showLot);
        entity.setShowImage(this.showImage);
        entity.setShowSaleDescription(this.showSaleDescription);
        entity.setSalesPersonLabel(this.salesPersonLabel);
        entity.setShowSalesPerson(this.showSalesPerson);
        entity.setTableProductLabel(this.tableProductLabel);
        entity.setTableQtyLabel(this.tableQtyLabel);
        entity.setTableUnitPriceLabel(this.tableUnitPriceLabel);
        entity.setTableSubtotalLabel(this.tableSubtotalLabel);
        entity.setCatCodeLabel(this.catCodeLabel);
        entity.setLogo(this.logo);
        entity.setShowLogo(this.showLogo);
        entity.setShowBusinessName(this.showBusinessName);
        entity.setShowLocationName(this.showLocationName);
        entity.setShowLandmark(this.showLandmark);
        entity.setShowCity(this.showCity);
        entity.setShowState(this.showState);
        entity.setShowZipCode(this.showZipCode);
        entity.setShowCountry(this.showCountry);
        entity.setShowMobileNumber(this.showMobileNumber);
        entity.setShowAlternateNumber(this.showAlternateNumber);
        entity.setShowEmail(this.showEmail);
        entity.setShowTax1(this.showTax1);
        entity.setShowTax2(this.showTax2);
        entity.setShowBarcode(this.showBarcode);
        entity.setShowPayments(this.showPayments);
        entity.setShowCustomer(this.showCustomer);
        entity.setCustomerLabel(this.customerLabel);
        entity.setShowRewardPoint(this.showRewardPoint);
        entity.setHighlightColor(this.highlightColor);
        entity.setFooterText(this.footerText);
        entity.setModuleInfo(this.moduleInfo);
        // A missing "is_default" key in the request arrives here as null and clears the flag on
        // the target entity.
        entity.setIsDefault(this.isDefault);
        entity.setBusinessId(this.businessId);
        entity.setDesign(this.design);
        entity.setCreditNoteHeading(this.creditNoteHeading);
        entity.setCreditNoteNoLabel(this.creditNoteNoLabel);
        entity.setCreditNoteAmountLabel(this.creditNoteAmountLabel);
        entity.setTableTaxHeadings(this.tableTaxHeadings);
        entity.setShowPreviousBalance(this.showPreviousBalance);
        entity.setPreviousBalanceLabel(this.previousBalanceLabel);
        entity.setChangeReturnLabel(this.changeReturnLabel);
        entity.setProductCustomFields(this.productCustomFields);
        entity.setContactCustomFields(this.contactCustomFields);
        entity.setLocationCustomFields(this.locationCustomFields);
        // Timestamps come from the DTO as well. Unless the caller resets them afterwards, a
        // request's created_at/updated_at, or their absence, replaces the entity's stored values.
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        entity.setReceiptHeaders(this.receiptHeaders);

        // When a non-null entity was passed in, this is that same instance, modified in place.
        // Callers may keep using their original reference.
        return entity;
    }
}
