/*
 * Carries a business location between the JSON API and the BusinessLocation entity. Jackson reads
 * and writes the fields under the snake_case names set by @JsonProperty. fromEntity builds a new
 * DTO from an entity. toEntity writes the DTO's values onto a given or new entity, turning the
 * printer type string into the entity's enum and the payment method list into a JSON string.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.model.BusinessLocation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LocationDto {
	
	private static final Logger log = LoggerFactory.getLogger(LocationDto.class);
			
	private Long id;
	@JsonProperty("business_id")
	private Long businessId;
	@JsonProperty("location_id")
	private String locationId;
	private String name;
	private String landmark;
	private String country;
	private String state;
	private String city;
	@JsonProperty("zip_code")
	private String zipCode;
	@JsonProperty("invoice_scheme_id")
	private Long invoiceSchemeId;
	@JsonProperty("invoice_layout_id")
	private Long invoiceLayoutId;
	@JsonProperty("lg_invoice_scheme_id")
	private Long lgInvoiceSchemeId;
	@JsonProperty("lg_invoice_layout_id")
	private Long lgInvoiceLayoutId;
	@JsonProperty("sale_invoice_layout_id")
	private Long saleInvoiceLayoutId;
	@JsonProperty("selling_price_group_id")
	private Long sellingPriceGroupId;
	@JsonProperty("print_receipt_on_invoice")
	private Boolean printReceiptOnInvoice;
	@JsonProperty("receipt_printer_type")
	private String receiptPrinterType;
	@JsonProperty("printer_id")
	private Long printerId;
	private String mobile;
	@JsonProperty("alternate_number")
	private String alternateNumber;
	private String email;
	private String website;
	@JsonProperty("featured_products")
	private String featuredProducts;
	@JsonProperty("is_active")
	private Boolean isActive;
	/**
	 * Only fromEntity and toEntity are shown here, and neither reads or writes this map. toEntity
	 * fills the entity's defaultPaymentAccounts from paymentMethods instead.
	 */
	@JsonProperty("default_payment_accounts")
	private Map<String, Object> defaultPaymentAccounts;
	@JsonProperty("deleted_at")
	private LocalDateTime deletedAt;
	@JsonProperty("created_at")
	private LocalDateTime createdAt;
	@JsonProperty("updated_at")
	private LocalDateTime updatedAt;
	
	/**
	 * fromEntity leaves this list null. toEntity serializes it into the entity's
	 * defaultPaymentAccounts text.
	 */
	@JsonProperty("payment_methods")
	private List<PaymentMethodDto> paymentMethods;
	

	/**
	 * Returns null for a null entity rather than an empty DTO, so callers must check the result.
	 * The printer type enum becomes its constant name, for example an enum constant named X
	 * becomes the string "X". paymentMethods and defaultPaymentAccounts stay null.
	 */
	public static LocationDto fromEntity(BusinessLocation entity) {
		if (entity == null)
			return null;
		return LocationDto.builder()
					.id(entity.getId())
					.businessId(entity.getBusinessId())
					.locationId(entity.getLocationId())
					.name(entity.getName())
					.landmark(entity.getLandmark())
					.country(entity.getCountry())
					.state(entity.getState())
					.city(entity.getCity())
					.zipCode(entity.getZipCode())
					.invoiceSchemeId(entity.getInvoiceSchemeId())
					.invoiceLayoutId(entity.getInvoiceLayoutId())
					.lgInvoiceSchemeId(entity.getLgInvoiceSchemeId())
					.lgInvoiceLayoutId(entity.getLgInvoiceLayoutId())
					.saleInvoiceLayoutId(entity.getSaleInvoiceLayoutId())
					.sellingPriceGroupId(entity.getSellingPriceGroupId())
					.printReceiptOnInvoice(entity.getPrintReceiptOnInvoice())
					.receiptPrinterType(entity.getReceiptPrinterType() != null ? entity.getReceiptPrinterType().name() : null)
					.printerId(entity.getPrinterId())
					.mobile(entity.getMobile())
					.alternateNumber(entity.getAlternateNumber())
					.email(entity.getEmail())
					.website(entity.getWebsite())
					.featuredProducts(entity.getFeaturedProducts())
					.isActive(entity.getIsActive())
					.deletedAt(entity.getDeletedAt())
					.createdAt(entity.getCreatedAt())
					.updatedAt(entity.getUpdatedAt()).build();
		
	}
	
	/**
	 * Every field, including id and the timestamps, overwrites the entity's value, and null DTO
	 * fields write null. receiptPrinterType is the one exception. Passing null creates a fresh
	 * entity to fill.
	 */
	public BusinessLocation toEntity(BusinessLocation entity) {
		if (entity == null) {
			entity = new BusinessLocation();
		}
		entity.setId(this.id);
		entity.setBusinessId(this.businessId);
		entity.setLocationId(this.locationId);
		entity.setName(this.name);
		entity.setLandmark(this.landmark);
		entity.setCountry(this.country);
		entity.setState(this.state);
		entity.setCity(this.city);
		entity.setZipCode(this.zipCode);
		entity.setInvoiceSchemeId(this.invoiceSchemeId);
		entity.setInvoiceLayoutId(this.invoiceLayoutId);
		entity.setLgInvoiceSchemeId(this.lgInvoiceSchemeId);
		entity.setLgInvoiceLayoutId(this.lgInvoiceLayoutId);
		entity.setSaleInvoiceLayoutId(this.saleInvoiceLayoutId);
		entity.setSellingPriceGroupId(this.sellingPriceGroupId);
		entity.setPrintReceiptOnInvoice(this.printReceiptOnInvoice);
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other
		// string, including a different letter case. A null type keeps the entity's current value.
		if (this.receiptPrinterType != null) {
			entity.setReceiptPrinterType(BusinessLocation.ReceiptPrinterType.valueOf(this.receiptPrinterType));
		}
		entity.setPrinterId(this.printerId);
		entity.setMobile(this.mobile);
		entity.setAlternateNumber(this.alternateNumber);
		entity.setEmail(this.email);
		entity.setWebsite(this.website);
		entity.setFeaturedProducts(this.featuredProducts);
		entity.setIsActive(this.isActive);
		entity.setDeletedAt(this.deletedAt);
		entity.setCreatedAt(this.createdAt);
		entity.setUpdatedAt(this.updatedAt);
		// The stored value comes from paymentMethods, not from the defaultPaymentAccounts map.
		entity.setDefaultPaymentAccounts(this.paymentMethodsToString());
		
		return entity;
	}
	
	/**
	 * A null list is written by Jackson as the text "null", not "[]". A serialization failure is
	 * logged and falls back to an empty JSON array.
	 */
	private String paymentMethodsToString()  {
		// Creates a new mapper on each call, with default settings and no extra modules
		// registered.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.writeValueAsString(paymentMethods);
		} catch (JsonProcessingException e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after a JsonProcessingException, so the entity gets an empty array instead
		// of the failure propagating.
		return "[]";
		
	}
}
