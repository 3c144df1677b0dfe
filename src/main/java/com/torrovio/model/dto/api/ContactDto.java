/*
 * Carries a contact between its JSON form, where multiword fields use snake_case names, and the
 * Contact entity. fromEntity builds a new DTO from every entity field. toEntity writes every DTO
 * field back onto a given or new entity and supplies a default only for is_company. Both methods
 * list the fields in the same order, so a field added to the class needs a line in each, or it is
 * lost on a round trip.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Contact;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Contact}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContactDto {

    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    private String type;

    @JsonProperty("supplier_business_name")
    private String supplierBusinessName;

    private String name;

    @JsonProperty("first_name")
    private String firstName;

    @JsonProperty("last_name")
    private String lastName;

    /**
     * Boxed, so a missing JSON value stays null here; toEntity turns that null into false before
     * it reaches the entity.
     */
    @JsonProperty("is_company")
    private Boolean isCompany;

    private String email;

    /**
     * The contact's own code (e.g. "CO0001"), not the row id.
     */
    @JsonProperty("contact_id")
    private String contactId;

    @JsonProperty("contact_status")
    private String contactStatus;

    @JsonProperty("tax_number")
    private String taxNumber;

    private String city;

    private String state;

    private String country;

    @JsonProperty("address_line_1")
    private String addressLine1;

    @JsonProperty("address_line_2")
    private String addressLine2;

    @JsonProperty("zip_code")
    private String zipCode;

    private String mobile;

    private String landline;

    @JsonProperty("alternate_number")
    private String alternateNumber;

    @JsonProperty("pay_term_number")
    private Integer payTermNumber;

    @JsonProperty("pay_term_type")
    private String payTermType;

    /**
     * BigDecimal keeps money exact, without binary floating-point rounding; unlike is_company, a
     * null here is copied to the entity as null.
     */
    @JsonProperty("credit_limit")
    private BigDecimal creditLimit;

    private BigDecimal balance;

    /**
     * Bound from the JSON key total_rp even though the Java name differs; toEntity passes it to
     * the entity's total reward points unchanged.
     */
    @JsonProperty("total_rp")
    private Integer totalRewardPoints;

    @JsonProperty("customer_group_id")
    private Long customerGroupId;

    /**
     * Unlike is_company, a missing is_default stays null when it is written to the entity.
     */
    @JsonProperty("is_default")
    private Boolean isDefault;

    @JsonProperty("shipping_address")
    private String shippingAddress;

    @JsonProperty("created_by")
    private Long createdBy;

    /**
     * Copied unchanged in both directions, so a contact deleted on the server keeps its deletion
     * time here, and a null clears it.
     */
    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    public static ContactDto fromEntity(Contact entity) {
        // A null entity maps to null rather than to an empty DTO.
        if (entity == null) return null;
        return ContactDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .type(entity.getType())
                .supplierBusinessName(entity.getSupplierBusinessName())
                .name(entity.getName())
                .firstName(entity.getFirstName())
                .lastName(entity.getLastName())
                .isCompany(entity.getIsCompany())
                .email(entity.getEmail())
                .contactId(entity.getContactId())
                .contactStatus(entity.getContactStatus())
                .taxNumber(entity.getTaxNumber())
                .city(entity.getCity())
                .state(entity.getState())
                .country(entity.getCountry())
                .addressLine1(entity.getAddressLine1())
                .addressLine2(entity.getAddressLine2())
                .zipCode(entity.getZipCode())
                .mobile(entity.getMobile())
                .landline(entity.getLandline())
                .alternateNumber(entity.getAlternateNumber())
                .payTermNumber(entity.getPayTermNumber())
                .payTermType(entity.getPayTermType())
                .creditLimit(entity.getCreditLimit())
                .balance(entity.getBalance())
                .totalRewardPoints(entity.getTotalRewardPoints())
                .customerGroupId(entity.getCustomerGroupId())
                .isDefault(entity.getIsDefault())
                .shippingAddress(entity.getShippingAddress())
                .createdBy(entity.getCreatedBy())
                .deletedAt(entity.getDeletedAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Fills the given contact, or a new one when null; a missing is_company is stored as false.
     */
    public Contact toEntity(Contact entity) {
        // Creating an entity when none is passed lets one method serve both a new row and an
        // update of a loaded one.
        if (entity == null) {
            entity = new Contact();
        }
        // Every setter runs unconditionally, so a field missing from the JSON clears the matching
        // entity value instead of leaving it as it was.
        entity.setId(id);
        entity.setBusinessId(businessId);
        entity.setType(type);
        entity.setSupplierBusinessName(supplierBusinessName);
        entity.setName(name);
        entity.setFirstName(firstName);
        entity.setLastName(lastName);
        // A null here overwrites an existing entity's true with false. For example, a JSON body
        // without is_company yields a Contact whose isCompany is false, never null.
        entity.setIsCompany(isCompany != null ? isCompany : Boolean.FALSE);
        entity.setEmail(email);
        entity.setContactId(contactId);
        entity.setContactStatus(contactStatus);
        entity.setTaxNumber(taxNumber);
        entity.setCity(city);
        entity.setState(state);
        entity.setCountry(country);
        entity.setAddressLine1(addressLine1);
        entity.setAddressLine2(addressLine2);
        entity.setZipCode(zipCode);
        entity.setMobile(mobile);
        entity.setLandline(landline);
        entity.setAlternateNumber(alternateNumber);
        entity.setPayTermNumber(payTermNumber);
        entity.setPayTermType(payTermType);
        entity.setCreditLimit(creditLimit);
        entity.setBalance(balance);
        entity.setTotalRewardPoints(totalRewardPoints);
        entity.setCustomerGroupId(customerGroupId);
        entity.setIsDefault(isDefault);
        entity.setShippingAddress(shippingAddress);
        entity.setCreatedBy(createdBy);
        entity.setDeletedAt(deletedAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
