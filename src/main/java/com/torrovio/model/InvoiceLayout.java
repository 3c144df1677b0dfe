/*
 * Maps an invoice layout row to invoice_layouts, indexed on business_id: heading and label text,
 * show flags, logo, footer and custom-field columns. The show flags are nullable Booleans;
 * getFullInvoiceHeading, shouldShowCustomerDetails and BusinessLocation.getAddress read them with
 * Boolean.TRUE.equals, so a null flag counts as off. Nothing generates the id, so it must be set
 * before persist; the callbacks only stamp createdAt and updatedAt.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * Invoice layout: headings, labels and show flags for receipts (PrinterService) and PDF invoices
 * (PdfDocumentService). Synced from the server with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "invoice_layouts", indexes = {
    @Index(name = "invoice_layouts_business_id_foreign", columnList = "business_id")
})
public class InvoiceLayout {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", length = 191)
    private String name;

    @Column(name = "header_text", columnDefinition = "TEXT")
    private String headerText;

    // Stored prefix text; nothing in this class builds invoice numbers from it.
    @Column(name = "invoice_no_prefix", length = 191)
    private String invoiceNoPrefix;

    @Column(name = "quotation_no_prefix", length = 191)
    private String quotationNoPrefix;

    // Read by getFullInvoiceHeading, which trims it and falls back to "Invoice" when it is null or
    // blank.
    @Column(name = "invoice_heading", length = 191)
    private String invoiceHeading;

    @Column(name = "sub_heading_line1", length = 191)
    private String subHeadingLine1;

    @Column(name = "sub_heading_line2", length = 191)
    private String subHeadingLine2;

    @Column(name = "sub_heading_line3", length = 191)
    private String subHeadingLine3;

    @Column(name = "sub_heading_line4", length = 191)
    private String subHeadingLine4;

    @Column(name = "sub_heading_line5", length = 191)
    private String subHeadingLine5;

    // getFullInvoiceHeading appends this one when called with paid false.
    @Column(name = "invoice_heading_not_paid", length = 191)
    private String invoiceHeadingNotPaid;

    // getFullInvoiceHeading appends this one when called with paid true.
    @Column(name = "invoice_heading_paid", length = 191)
    private String invoiceHeadingPaid;

    @Column(name = "quotation_heading", length = 191)
    private String quotationHeading;

    @Column(name = "sub_total_label", length = 191)
    private String subTotalLabel;

    @Column(name = "discount_label", length = 191)
    private String discountLabel;

    @Column(name = "tax_label", length = 191)
    private String taxLabel;

    @Column(name = "total_label", length = 191)
    private String totalLabel;

    @Column(name = "round_off_label", length = 191)
    private String roundOffLabel;

    @Column(name = "total_due_label", length = 191)
    private String totalDueLabel;

    @Column(name = "paid_label", length = 191)
    private String paidLabel;

    @Column(name = "show_client_id")
    private Boolean showClientId;

    @Column(name = "client_id_label", length = 191)
    private String clientIdLabel;

    @Column(name = "client_tax_label", length = 191)
    private String clientTaxLabel;

    @Column(name = "date_label", length = 191)
    private String dateLabel;

    // Kept as text; nothing in this class parses or checks it as a date pattern.
    @Column(name = "date_time_format", length = 191)
    private String dateTimeFormat;

    @Column(name = "show_time")
    private Boolean showTime;

    @Column(name = "show_brand")
    private Boolean showBrand;

    @Column(name = "show_sku")
    private Boolean showSku;

    @Column(name = "show_cat_code")
    private Boolean showCatCode;

    @Column(name = "show_expiry")
    private Boolean showExpiry;

    @Column(name = "show_lot")
    private Boolean showLot;

    @Column(name = "show_image")
    private Boolean showImage;

    @Column(name = "show_sale_description")
    private Boolean showSaleDescription;

    @Column(name = "sales_person_label", length = 191)
    private String salesPersonLabel;

    @Column(name = "show_sales_person")
    private Boolean showSalesPerson;

    @Column(name = "table_product_label", length = 191)
    private String tableProductLabel;

    @Column(name = "table_qty_label", length = 191)
    private String tableQtyLabel;

    @Column(name = "table_unit_price_label", length = 191)
    private String tableUnitPriceLabel;

    @Column(name = "table_subtotal_label", length = 191)
    private String tableSubtotalLabel;

    @Column(name = "cat_code_label", length = 191)
    private String catCodeLabel;

    @Column(name = "logo", length = 191)
    private String logo;

    @Column(name = "show_logo")
    private Boolean showLogo;

    @Column(name = "show_business_name")
    private Boolean showBusinessName;

    @Column(name = "show_location_name")
    private Boolean showLocationName;

    // Read by BusinessLocation.getAddress: only TRUE keeps the landmark, so a null leaves it out.
    @Column(name = "show_landmark")
    private Boolean showLandmark;

    // Same rule for the city part of the address.
    @Column(name = "show_city")
    private Boolean showCity;

    // Same rule for the state part.
    @Column(name = "show_state")
    private Boolean showState;

    // Same rule for the zip code part.
    @Column(name = "show_zip_code")
    private Boolean showZipCode;

    // Same rule for the country part.
    @Column(name = "show_country")
    private Boolean showCountry;

    @Column(name = "show_mobile_number")
    private Boolean showMobileNumber;

    @Column(name = "show_alternate_number")
    private Boolean showAlternateNumber;

    @Column(name = "show_email")
    private Boolean showEmail;

    @Column(name = "show_tax_1")
    private Boolean showTax1;

    @Column(name = "show_tax_2")
    private Boolean showTax2;

    @Column(name = "show_barcode")
    private Boolean showBarcode;

    @Column(name = "show_payments")
    private Boolean showPayments;

    // Read by shouldShowCustomerDetails, where a null counts as false.
    @Column(name = "show_customer")
    private Boolean showCustomer;

    @Column(name = "customer_label", length = 191)
    private String customerLabel;

    @Column(name = "show_reward_point")
    private Boolean showRewardPoint;

    @Column(name = "highlight_color", length = 191)
    private String highlightColor;

    @Column(name = "footer_text", columnDefinition = "TEXT")
    private String footerText;

    @Column(name = "module_info", columnDefinition = "TEXT")
    private String moduleInfo;

    @Column(name = "is_default")
    private Boolean isDefault;

    // Required by the mapping and covered by the invoice_layouts_business_id_foreign index.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "design", length = 191)
    private String design;

    // The credit-note fields use spelled-out Java names over their cn_ columns; JPQL must name the
    // fields, not the columns.
    @Column(name = "cn_heading", length = 191)
    private String creditNoteHeading;

    @Column(name = "cn_no_label", length = 191)
    private String creditNoteNoLabel;

    @Column(name = "cn_amount_label", length = 191)
    private String creditNoteAmountLabel;

    @Column(name = "table_tax_headings", columnDefinition = "TEXT")
    private String tableTaxHeadings;

    // The Java name showPreviousBalance maps the column show_prev_bal.
    @Column(name = "show_previous_bal")
    private Boolean showPreviousBalance;

    @Column(name = "prev_bal_label", length = 191)
    private String previousBalanceLabel;

    @Column(name = "change_return_label", length = 191)
    private String changeReturnLabel;

    @Column(name = "product_custom_fields", columnDefinition = "TEXT")
    private String productCustomFields;

    @Column(name = "contact_custom_fields", columnDefinition = "TEXT")
    private String contactCustomFields;

    @Column(name = "location_custom_fields", columnDefinition = "TEXT")
    private String locationCustomFields;

    // Maps the rc_headers column; the Java name differs, so queries use receiptHeaders.
    @Column(name = "rc_headers", columnDefinition = "TEXT")
    private String receiptHeaders;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Runs before the first insert; a preset createdAt is kept and updatedAt is always set to now.
    @PrePersist
    protected void onCreate() {
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    // Refreshes only updatedAt before an update is flushed.
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * The invoice heading ("Invoice" when unset) followed by the paid or not-paid heading when
     * that one is set, e.g. "Invoice Paid".
     */
    public String getFullInvoiceHeading(boolean paid) {
        // Example: "  Tax Invoice " becomes "Tax Invoice", and a null or whitespace-only heading
        // becomes "Invoice". The null test must come first because isBlank on null throws.
        String heading = invoiceHeading != null && !invoiceHeading.isBlank() ? invoiceHeading.trim() : "Invoice";
        // The paid flag picks exactly one of the two headings; a missing paid heading does not
        // fall back to the not-paid one.
        String status = paid ? invoiceHeadingPaid : invoiceHeadingNotPaid;
        // Example: heading "Invoice", paid true and invoiceHeadingPaid " Paid " give "Invoice
        // Paid"; a blank status returns the heading alone, with no trailing space.
        return status != null && !status.isBlank() ? heading + " " + status.trim() : heading;
    }

    /**
     * Whether the customer block is printed (show_customer set).
     */
    public boolean shouldShowCustomerDetails() {
        // Boolean.TRUE.equals avoids unboxing a null Boolean, which would throw; null counts as
        // false.
        return Boolean.TRUE.equals(showCustomer);
    }
}
