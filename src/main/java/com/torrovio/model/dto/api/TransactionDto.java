/*
 * Carries one transaction between the JSON API and the Transaction entity. fromEntity copies the
 * entity's fields onto a new DTO, turns enum-typed fields into strings, maps sell lines and
 * payments through their own DTO converters, and picks a CSS badge name from the entity's state.
 * toEntity goes the other way: it writes the DTO's fields onto a supplied or newly created entity,
 * substitutes defaults for many absent numeric and flag values, and parses enum strings, keeping
 * the entity's current value when a string is not a known constant. Jackson maps fields to
 * snake_case keys through @JsonProperty.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Transaction;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class TransactionDto {
    
    private Long id;
    
    @JsonProperty("business_id")
    private Long businessId;
    
    @JsonProperty("location_id")
    private Long locationId;
    
    @JsonProperty("res_table_id")
    private Long restaurantTableId;
    
    @JsonProperty("res_waiter_id")
    private Long restaurantWaiterId;
    
    /**
     * Held as the entity enum's toString form. toEntity turns it back with valueOf, so only the
     * exact constant name round-trips.
     */
    @JsonProperty("res_order_status")
    private String restaurantOrderStatus;
    
    private String type;
    
    @JsonProperty("sub_type")
    private String subType;
    
    private String status;
    
    @JsonProperty("sub_status")
    private String subStatus;
    
    /**
     * Boolean wrapper, so null means "not sent". toEntity turns null into false rather than
     * leaving it null.
     */
    @JsonProperty("is_quotation")
    private Boolean isQuotation;
    
    /**
     * When null, toEntity stores the string form of PaymentStatus.pending, so a new entity always
     * gets a payment status.
     */
    @JsonProperty("payment_status")
    private String paymentStatus;
    
    @JsonProperty("adjustment_type")
    private String adjustmentType;
    
    @JsonProperty("contact_id")
    private Long contactId;
    
    @JsonProperty("customer_group_id")
    private Long customerGroupId;
    
    @JsonProperty("invoice_no")
    private String invoiceNo;
    
    @JsonProperty("ref_no")
    private String refNo;
    
    @JsonProperty("subscription_no")
    private String subscriptionNo;
    
    @JsonProperty("subscription_repeat_on")
    private String subscriptionRepeatOn;
    
    /**
     * LocalDateTime carries no zone. Whatever wall-clock value the entity holds is passed through
     * unchanged in both directions.
     */
    @JsonProperty("transaction_date")
    private LocalDateTime transactionDate;
    
    @JsonProperty("total_before_tax")
    private BigDecimal totalBeforeTax;
    
    @JsonProperty("tax_id")
    private Long taxId;
    
    @JsonProperty("tax_amount")
    private BigDecimal taxAmount;
    
    @JsonProperty("discount_type")
    private String discountType;
    
    @JsonProperty("discount_amount")
    private BigDecimal discountAmount;
    
    /**
     * A whole count of points, unlike rewardPointsRedeemedAmount, which holds their money value as
     * BigDecimal. toEntity defaults both to zero when absent.
     */
    @JsonProperty("rp_redeemed")
    private Integer rewardPointsRedeemed;
    
    @JsonProperty("rp_redeemed_amount")
    private BigDecimal rewardPointsRedeemedAmount;
    
    @JsonProperty("shipping_details")
    private String shippingDetails;
    
    @JsonProperty("shipping_address")
    private String shippingAddress;
    
    @JsonProperty("shipping_status")
    private String shippingStatus;
    
    @JsonProperty("delivered_to")
    private String deliveredTo;
    
    @JsonProperty("shipping_charges")
    private BigDecimal shippingCharges;
    
    /**
     * Neither fromEntity nor toEntity reads or writes the five shipping custom fields. They hold
     * only what a caller or incoming JSON sets.
     */
    @JsonProperty("shipping_custom_field_1")
    private String shippingCustomField1;
    
    @JsonProperty("shipping_custom_field_2")
    private String shippingCustomField2;
    
    @JsonProperty("shipping_custom_field_3")
    private String shippingCustomField3;
    
    @JsonProperty("shipping_custom_field_4")
    private String shippingCustomField4;
    
    @JsonProperty("shipping_custom_field_5")
    private String shippingCustomField5;
    
    @JsonProperty("additional_notes")
    private String additionalNotes;
    
    @JsonProperty("staff_note")
    private String staffNote;
    
    @JsonProperty("round_off_amount")
    private BigDecimal roundOffAmount;
    
    /**
     * Copied as given. Nothing here recomputes it from totalBeforeTax, taxAmount, discounts,
     * shipping or round-off. toEntity replaces a null with zero.
     */
    @JsonProperty("final_total")
    private BigDecimal finalTotal;
    
    @JsonProperty("expense_category_id")
    private Long expenseCategoryId;
    
    @JsonProperty("expense_for")
    private Long expenseFor;
    
    @JsonProperty("commission_agent")
    private Long commissionAgent;
    
    private String document;
    
    @JsonProperty("is_direct_sale")
    private Boolean isDirectSale;
    
    @JsonProperty("is_suspend")
    private Boolean isSuspend;
    
    /**
     * toEntity uses one, not zero, when this is null, so an absent rate acts as a neutral
     * multiplier.
     */
    @JsonProperty("exchange_rate")
    private BigDecimal exchangeRate;
    
    @JsonProperty("total_amount_recovered")
    private BigDecimal totalAmountRecovered;
    
    @JsonProperty("transfer_parent_id")
    private Long transferParentId;
    
    @JsonProperty("return_parent_id")
    private Long returnParentId;
    
    @JsonProperty("opening_stock_product_id")
    private Long openingStockProductId;
    
    @JsonProperty("created_by")
    private Long createdBy;
    
    @JsonProperty("custom_field_1")
    private String customField1;
    
    @JsonProperty("custom_field_2")
    private String customField2;
    
    @JsonProperty("custom_field_3")
    private String customField3;
    
    @JsonProperty("custom_field_4")
    private String customField4;
    
    @JsonProperty("import_batch")
    private Integer importBatch;
    
    @JsonProperty("import_time")
    private LocalDateTime importTime;
    
    @JsonProperty("types_of_service_id")
    private Long typesOfServiceId;
    
    @JsonProperty("packing_charge")
    private BigDecimal packingCharge;
    
    @JsonProperty("packing_charge_type")
    private String packingChargeType;
    
    @JsonProperty("service_custom_field_1")
    private String serviceCustomField1;
    
    @JsonProperty("service_custom_field_2")
    private String serviceCustomField2;
    
    @JsonProperty("service_custom_field_3")
    private String serviceCustomField3;
    
    @JsonProperty("service_custom_field_4")
    private String serviceCustomField4;
    
    @JsonProperty("mfg_parent_production_purchase_id")
    private Long manufacturingParentProductionPurchaseId;
    
    @JsonProperty("mfg_wasted_units")
    private BigDecimal manufacturingWastedUnits;
    
    @JsonProperty("mfg_production_cost")
    private BigDecimal manufacturingProductionCost;
    
    @JsonProperty("mfg_production_cost_type")
    private String manufacturingProductionCostType;
    
    @JsonProperty("mfg_is_final")
    private Boolean manufacturingIsFinal;
    
    @JsonProperty("is_created_from_api")
    private Boolean isCreatedFromApi;
    
    @JsonProperty("essentials_duration")
    private BigDecimal essentialsDuration;
    
    @JsonProperty("essentials_duration_unit")
    private String essentialsDurationUnit;
    
    @JsonProperty("essentials_amount_per_unit_duration")
    private BigDecimal essentialsAmountPerUnitDuration;
    
    @JsonProperty("essentials_allowances")
    private String essentialsAllowances;
    
    @JsonProperty("essentials_deductions")
    private String essentialsDeductions;
    
    @JsonProperty("rp_earned")
    private Integer rewardPointsEarned;
    
    @JsonProperty("order_addresses")
    private String orderAddresses;
    
    @JsonProperty("is_recurring")
    private Boolean isRecurring;
    
    @JsonProperty("recur_interval")
    private BigDecimal recurInterval;
    
    @JsonProperty("recur_interval_type")
    private String recurIntervalType;
    
    @JsonProperty("recur_repetitions")
    private Integer recurRepetitions;
    
    @JsonProperty("recur_stopped_on")
    private LocalDateTime recurStoppedOn;
    
    @JsonProperty("recur_parent_id")
    private Long recurParentId;
    
    @JsonProperty("invoice_token")
    private String invoiceToken;
    
    @JsonProperty("pay_term_number")
    private Integer payTermNumber;
    
    @JsonProperty("pay_term_type")
    private String payTermType;
    
    @JsonProperty("pjt_project_id")
    private Long projectId;
    
    @JsonProperty("pjt_title")
    private String projectTitle;
    
    @JsonProperty("woocommerce_order_id")
    private Long woocommerceOrderId;
    
    @JsonProperty("selling_price_group_id")
    private Long sellingPriceGroupId;
    
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;
    
    @JsonProperty("void_reason")
    private String voidReason;
    
    @JsonProperty("voided_by")
    private Long voidedBy;
    
    @JsonProperty("deleted_by")
    private Long deletedBy;
    
    @JsonProperty("contact_login_id")
    private Long contactLoginId;
    
    @JsonProperty("order_pay_method")
    private String orderPayMethod;
    
    // Related entities
    @JsonProperty("sell_lines")
    private List<TransactionSellLineDto> sellLines;
    
    /**
     * As with sellLines, this stays null when the entity's payments collection is null. An empty
     * collection gives an empty list. toEntity ignores both lists, so nested lines are never
     * written back through this class.
     */
    @JsonProperty("payment_lines")
    private List<TransactionPaymentDto> paymentLines;
    
    // Computed fields
    @JsonProperty("contact_name")
    private String contactName;
    
    /**
     * fromEntity does not fill locationName or createdByName, so they stay null unless a caller
     * sets them. contactName, totalPaid, balanceDue, isFullyPaid and displayType come from entity
     * getters.
     */
    @JsonProperty("location_name")
    private String locationName;
    
    @JsonProperty("created_by_name")
    private String createdByName;
    
    /**
     * Read-only output. toEntity does not write totalPaid, balanceDue or isFullyPaid back, so a
     * client cannot change them through this DTO.
     */
    @JsonProperty("total_paid")
    private BigDecimal totalPaid;
    
    @JsonProperty("balance_due")
    private BigDecimal balanceDue;
    
    @JsonProperty("is_fully_paid")
    private Boolean isFullyPaid;
    
    @JsonProperty("display_type")
    private String displayType;
    
    /**
     * Not an entity value. fromEntity derives it through getStatusBadge at conversion time, and
     * toEntity ignores it.
     */
    @JsonProperty("status_badge")
    private String statusBadge;
    
    /**
     * Convert Transaction entity to TransactionDto
     */
    public static TransactionDto fromEntity(Transaction entity) {
        // A null entity gives a null DTO rather than an exception, so callers mapping lists may
        // receive null elements.
        if (entity == null) {
            return null;
        }
        
        // Every scalar field is set in one builder chain. Fields of enum type on the entity
        // (restaurant order status, adjustment type, discount type, packing charge type, recur
        // interval type, pay term type) are null-checked before toString, so an absent enum
        // becomes a null string, not an exception.
        TransactionDto dto = TransactionDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .locationId(entity.getLocationId())
                .restaurantTableId(entity.getRestaurantTableId())
                .restaurantWaiterId(entity.getRestaurantWaiterId())
                .restaurantOrderStatus(entity.getRestaurantOrderStatus() != null ? entity.getRestaurantOrderStatus().toString() : null)
                .type(entity.getType())
                .subType(entity.getSubType())
                .status(entity.getStatus())
                .subStatus(entity.getSubStatus())
                .isQuotation(entity.getIsQuotation())
                .paymentStatus(entity.getPaymentStatus())
                .adjustmentType(entity.getAdjustmentType() != null ? entity.getAdjustmentType().toString() : null)
                .contactId(entity.getContactId())
                .customerGroupId(entity.getCustomerGroupId())
                .invoiceNo(entity.getInvoiceNo())
                .refNo(entity.getRefNo())
                .subscriptionNo(entity.getSubscriptionNo())
                .subscriptionRepeatOn(entity.getSubscriptionRepeatOn())
                .transactionDate(entity.getTransactionDate())
                .totalBeforeTax(entity.getTotalBeforeTax())
                .taxId(entity.getTaxId())
                .taxAmount(entity.getTaxAmount())
                .discountType(entity.getDiscountType() != null ? entity.getDiscountType().toString() : null)
                .discountAmount(entity.getDiscountAmount())
                .rewardPointsRedeemed(entity.getRewardPointsRedeemed())
                .rewardPointsRedeemedAmount(entity.getRewardPointsRedeemedAmount())
                .shippingDetails(entity.getShippingDetails())
                .shippingAddress(entity.getShippingAddress())
                .shippingStatus(entity.getShippingStatus())
                .deliveredTo(entity.getDeliveredTo())
                .shippingCharges(entity.getShippingCharges())
                .additionalNotes(entity.getAdditionalNotes())
                .staffNote(entity.getStaffNote())
                .roundOffAmount(entity.getRoundOffAmount())
                .finalTotal(entity.getFinalTotal())
                .expenseCategoryId(entity.getExpenseCategoryId())
                .expenseFor(entity.getExpenseFor())
                .commissionAgent(entity.getCommissionAgent())
                .document(entity.getDocument())
                .isDirectSale(entity.getIsDirectSale())
                .isSuspend(entity.getIsSuspend())
                .exchangeRate(entity.getExchangeRate())
                .totalAmountRecovered(entity.getTotalAmountRecovered())
                .transferParentId(entity.getTransferParentId())
                .returnParentId(entity.getReturnParentId())
                .openingStockProductId(entity.getOpeningStockProductId())
                .createdBy(entity.getCreatedBy())
                .customField1(entity.getCustomField1())
                .customField2(entity.getCustomField2())
                .customField3(entity.getCustomField3())
                .customField4(entity.getCustomField4())
                .importBatch(entity.getImportBatch())
                .importTime(entity.getImportTime())
                .typesOfServiceId(entity.getTypesOfServiceId())
                .packingCharge(entity.getPackingCharge())
                .packingChargeType(entity.getPackingChargeType() != null ? entity.getPackingChargeType().toString() : null)
                .serviceCustomField1(entity.getServiceCustomField1())
                .serviceCustomField2(entity.getServiceCustomField2())
                .serviceCustomField3(entity.getServiceCustomField3())
                .serviceCustomField4(entity.getServiceCustomField4())
                .manufacturingParentProductionPurchaseId(entity.getManufacturingParentProductionPurchaseId())
                .manufacturingWastedUnits(entity.getManufacturingWastedUnits())
                .manufacturingProductionCost(entity.getManufacturingProductionCost())
                .manufacturingProductionCostType(entity.getManufacturingProductionCostType())
                .manufacturingIsFinal(entity.getManufacturingIsFinal())
                .isCreatedFromApi(entity.getIsCreatedFromApi())
                .essentialsDuration(entity.getEssentialsDuration())
                .essentialsDurationUnit(entity.getEssentialsDurationUnit())
                .essentialsAmountPerUnitDuration(entity.getEssentialsAmountPerUnitDuration())
                .essentialsAllowances(entity.getEssentialsAllowances())
                .essentialsDeductions(entity.getEssentialsDeductions())
                .rewardPointsEarned(entity.getRewardPointsEarned())
                .orderAddresses(entity.getOrderAddresses())
                .isRecurring(entity.getIsRecurring())
                .recurInterval(entity.getRecurInterval())
                .recurIntervalType(entity.getRecurIntervalType() != null ? entity.getRecurIntervalType().toString() : null)
                .recurRepetitions(entity.getRecurRepetitions())
                .recurStoppedOn(entity.getRecurStoppedOn())
                .recurParentId(entity.getRecurParentId())
                .invoiceToken(entity.getInvoiceToken())
                .payTermNumber(entity.getPayTermNumber())
                .payTermType(entity.getPayTermType() != null ? entity.getPayTermType().toString() : null)
                .projectId(entity.getProjectId())
                .projectTitle(entity.getProjectTitle())
                .woocommerceOrderId(entity.getWoocommerceOrderId())
                .sellingPriceGroupId(entity.getSellingPriceGroupId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .deletedAt(entity.getDeletedAt())
                .voidReason(entity.getVoidReason())
                .voidedBy(entity.getVoidedBy())
                .deletedBy(entity.getDeletedBy())
                .contactLoginId(entity.getContactLoginId())
                .orderPayMethod(entity.getOrderPayMethod())
                .contactName(entity.getContactName())
                .totalPaid(entity.getTotalPaid())
                .balanceDue(entity.getBalanceDue())
                .isFullyPaid(entity.isFullyPaid())
                .displayType(entity.getDisplayType())
                .statusBadge(getStatusBadge(entity))
                .build();
        
        // Convert related entities if needed
        if (entity.getSellLines() != null) {
            // Each sell line goes through TransactionSellLineDto.fromEntity in collection order.
            // The lists are set after build() because the builder chain above does not include
            // them.
            dto.setSellLines(entity.getSellLines().stream()
                    .map(TransactionSellLineDto::fromEntity)
                    .collect(Collectors.toList()));
        }
        
        // The entity's payments collection maps to the paymentLines field, whose JSON key is
        // payment_lines.
        if (entity.getPayments() != null) {
            dto.setPaymentLines(entity.getPayments().stream()
                    .map(TransactionPaymentDto::fromEntity)
                    .collect(Collectors.toList()));
        }
        
        // The returned DTO shares no collection instances with the entity, because the streams
        // collect into new lists. The element objects are whatever the child converters return.
        return dto;
    }
    
    /**
     * Convert TransactionDto to Transaction entity
     */
    public Transaction toEntity(Transaction existingTransaction) {
        // With a non-null argument the given entity is changed in place and returned. Otherwise a
        // fresh Transaction is filled. Either way the caller must persist it.
        Transaction entity = existingTransaction != null ? existingTransaction : new Transaction();
        
        // The id is copied as-is, including null. Passing an existing entity with a DTO whose id
        // differs or is null replaces the entity's id.
        entity.setId(this.id);
        entity.setBusinessId(this.businessId);
        entity.setLocationId(this.locationId);
        entity.setRestaurantTableId(this.restaurantTableId);
        entity.setRestaurantWaiterId(this.restaurantWaiterId);
        
        // valueOf matches the constant name exactly, including case. A null or unrecognized string
        // therefore leaves the entity's current value, or the new entity's initial value,
        // untouched instead of failing the whole conversion. The same pattern is used for every
        // other enum field below.
        if (this.restaurantOrderStatus != null) {
            try {
                entity.setRestaurantOrderStatus(Transaction.RestaurantOrderStatus.valueOf(this.restaurantOrderStatus));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setType(this.type);
        entity.setSubType(this.subType);
        entity.setStatus(this.status);
        entity.setSubStatus(this.subStatus);
        // For Boolean fields a null is stored as false, never null. For example, JSON without
        // is_quotation yields isQuotation false on the entity even if an existing entity had true.
        entity.setIsQuotation(this.isQuotation != null ? this.isQuotation : false);
        // Unlike the enum fields, paymentStatus is stored as a plain string. Any non-null value is
        // accepted without checking it against PaymentStatus.
        entity.setPaymentStatus(this.paymentStatus != null ? this.paymentStatus : Transaction.PaymentStatus.pending.toString());
        
        if (this.adjustmentType != null) {
            try {
                entity.setAdjustmentType(Transaction.AdjustmentType.valueOf(this.adjustmentType));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setContactId(this.contactId);
        entity.setCustomerGroupId(this.customerGroupId);
        entity.setInvoiceNo(this.invoiceNo);
        entity.setRefNo(this.refNo);
        entity.setSubscriptionNo(this.subscriptionNo);
        entity.setSubscriptionRepeatOn(this.subscriptionRepeatOn);
        entity.setTransactionDate(this.transactionDate);
        // Money fields with a fallback get BigDecimal.ZERO when null. A DTO with discount_amount
        // omitted but tax_amount 15.00 produces discountAmount 0 and taxAmount 15.00. Fields
        // without a fallback, such as totalAmountRecovered and packingCharge, are copied as null.
        entity.setTotalBeforeTax(this.totalBeforeTax != null ? this.totalBeforeTax : BigDecimal.ZERO);
        entity.setTaxId(this.taxId);
        entity.setTaxAmount(this.taxAmount != null ? this.taxAmount : BigDecimal.ZERO);
        
        if (this.discountType != null) {
            try {
                entity.setDiscountType(Transaction.DiscountType.valueOf(this.discountType));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setDiscountAmount(this.discountAmount != null ? this.discountAmount : BigDecimal.ZERO);
        entity.setRewardPointsRedeemed(this.rewardPointsRedeemed != null ? this.rewardPointsRedeemed : 0);
        entity.setRewardPointsRedeemedAmount(this.rewardPointsRedeemedAmount != null ? this.rewardPointsRedeemedAmount : BigDecimal.ZERO);
        entity.setShippingDetails(this.shippingDetails);
        entity.setShippingAddress(this.shippingAddress);
        entity.setShippingStatus(this.shippingStatus);
        entity.setDeliveredTo(this.deliveredTo);
        entity.setShippingCharges(this.shippingCharges != null ? this.shippingCharges : BigDecimal.ZERO);
        entity.setAdditionalNotes(this.additionalNotes);
        entity.setStaffNote(this.staffNote);
        entity.setRoundOffAmount(this.roundOffAmount != null ? this.roundOffAmount : BigDecimal.ZERO);
        entity.setFinalTotal(this.finalTotal != null ? this.finalTotal : BigDecimal.ZERO);
        entity.setExpenseCategoryId(this.expenseCategoryId);
        entity.setExpenseFor(this.expenseFor);
        entity.setCommissionAgent(this.commissionAgent);
        entity.setDocument(this.document);
        entity.setIsDirectSale(this.isDirectSale != null ? this.isDirectSale : false);
        entity.setIsSuspend(this.isSuspend != null ? this.isSuspend : false);
        // Here the fallback is BigDecimal.ONE, matching the neutral default described on the
        // field. A client sending exchange_rate 0 still gets zero, since only null is replaced.
        entity.setExchangeRate(this.exchangeRate != null ? this.exchangeRate : BigDecimal.ONE);
        entity.setTotalAmountRecovered(this.totalAmountRecovered);
        entity.setTransferParentId(this.transferParentId);
        entity.setReturnParentId(this.returnParentId);
        entity.setOpeningStockProductId(this.openingStockProductId);
        entity.setCreatedBy(this.createdBy);
        entity.setCustomField1(this.customField1);
        entity.setCustomField2(this.customField2);
        entity.setCustomField3(this.customField3);
        entity.setCustomField4(this.customField4);
        entity.setImportBatch(this.importBatch);
        entity.setImportTime(this.importTime);
        entity.setTypesOfServiceId(this.typesOfServiceId);
        // No zero fallback here, unlike shippingCharges, so an absent packing charge reaches the
        // entity as null.
        entity.setPackingCharge(this.packingCharge);
        
        if (this.packingChargeType != null) {
            try {
                entity.setPackingChargeType(Transaction.PackingChargeType.valueOf(this.packingChargeType));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setServiceCustomField1(this.serviceCustomField1);
        entity.setServiceCustomField2(this.serviceCustomField2);
        entity.setServiceCustomField3(this.serviceCustomField3);
        entity.setServiceCustomField4(this.serviceCustomField4);
        entity.setManufacturingParentProductionPurchaseId(this.manufacturingParentProductionPurchaseId);
        entity.setManufacturingWastedUnits(this.manufacturingWastedUnits);
        entity.setManufacturingProductionCost(this.manufacturingProductionCost != null ? this.manufacturingProductionCost : BigDecimal.ZERO);
        // The fallback is the literal "percentage", and any other non-null string is stored as
        // given without validation.
        entity.setManufacturingProductionCostType(this.manufacturingProductionCostType != null ? this.manufacturingProductionCostType : "percentage");
        entity.setManufacturingIsFinal(this.manufacturingIsFinal != null ? this.manufacturingIsFinal : false);
        entity.setIsCreatedFromApi(this.isCreatedFromApi != null ? this.isCreatedFromApi : false);
        entity.setEssentialsDuration(this.essentialsDuration != null ? this.essentialsDuration : BigDecimal.ZERO);
        entity.setEssentialsDurationUnit(this.essentialsDurationUnit);
        entity.setEssentialsAmountPerUnitDuration(this.essentialsAmountPerUnitDuration != null ? this.essentialsAmountPerUnitDuration : BigDecimal.ZERO);
        entity.setEssentialsAllowances(this.essentialsAllowances);
        entity.setEssentialsDeductions(this.essentialsDeductions);
        entity.setRewardPointsEarned(this.rewardPointsEarned != null ? this.rewardPointsEarned : 0);
        entity.setOrderAddresses(this.orderAddresses);
        entity.setIsRecurring(this.isRecurring != null ? this.isRecurring : false);
        entity.setRecurInterval(this.recurInterval);
        
        if (this.recurIntervalType != null) {
            try {
                entity.setRecurIntervalType(Transaction.RecurIntervalType.valueOf(this.recurIntervalType));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setRecurRepetitions(this.recurRepetitions);
        entity.setRecurStoppedOn(this.recurStoppedOn);
        entity.setRecurParentId(this.recurParentId);
        entity.setInvoiceToken(this.invoiceToken);
        // Only the number is copied directly. payTermType goes through the enum parse below, so an
        // unknown type string keeps the previous type while the number still changes.
        entity.setPayTermNumber(this.payTermNumber);
        
        if (this.payTermType != null) {
            try {
                entity.setPayTermType(Transaction.PayTermType.valueOf(this.payTermType));
            } catch (IllegalArgumentException e) {
                // Unknown value: the current one is kept
            }
        }
        
        entity.setProjectId(this.projectId);
        entity.setProjectTitle(this.projectTitle);
        entity.setWoocommerceOrderId(this.woocommerceOrderId);
        entity.setSellingPriceGroupId(this.sellingPriceGroupId);
        // createdAt, updatedAt and deletedAt are not written, so the entity keeps its own
        // timestamps. The computed output fields are not written either.
        entity.setVoidReason(this.voidReason);
        entity.setVoidedBy(this.voidedBy);
        entity.setDeletedBy(this.deletedBy);
        entity.setContactLoginId(this.contactLoginId);
        entity.setOrderPayMethod(this.orderPayMethod);
        
        // The same instance is returned, whether it was passed in or created above, so callers may
        // ignore the return value when they supplied an entity.
        return entity;
    }
    
    /**
     * Picks the first matching state in a fixed order, so an earlier check hides later ones. A
     * voided transaction that is also fully paid gets "badge-danger", not "badge-success".
     */
    private static String getStatusBadge(Transaction entity) {
        // Example: an entity that is not void, not fully paid, but partial returns "badge-warning"
        // without evaluating isPending or isDue.
        if (entity.isVoid()) {
            return "badge-danger";
        } else if (entity.isFullyPaid()) {
            return "badge-success";
        } else if (entity.isPartial()) {
            return "badge-warning";
        } else if (entity.isPending()) {
            return "badge-info";
        } else if (entity.isDue()) {
            return "badge-secondary";
        }
        // Reached when none of the five predicates holds, so every entity gets a non-null badge
        // string.
        return "badge-light";
    }
}
