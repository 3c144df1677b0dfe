/*
 * Carries a package plan between the PackagePlan entity and the JSON API, and gives most fields
 * snake_case names on the wire. fromEntity reads an entity into a new DTO through the Lombok
 * builder. toEntity writes the DTO's values onto a given or newly created entity. The interval
 * travels as the enum constant's name string and is parsed back into the enum on the way in.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.PackagePlan;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Data Transfer Object for PackagePlan used in API responses.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PackageDto {
    private Long id;
    private String name;
    private String description;
    @JsonProperty("location_count")
    private Integer locationCount;
    @JsonProperty("user_count")
    private Integer userCount;
    @JsonProperty("product_count")
    private Integer productCount;
    private Boolean bookings;
    private Boolean kitchen;
    @JsonProperty("order_screen")
    private Boolean orderScreen;
    private Boolean tables;
    @JsonProperty("invoice_count")
    private Integer invoiceCount;
    /**
     * Holds the name of a PackagePlan.Interval constant rather than the enum itself, so clients
     * see a plain string, and toEntity parses it back with valueOf.
     */
    private String interval;
    @JsonProperty("interval_count")
    private Integer intervalCount;
    @JsonProperty("trial_days")
    private Integer trialDays;
    private BigDecimal price;
    @JsonProperty("custom_permissions")
    private Map<String, Object> customPermissions;
    @JsonProperty("created_by")
    private Long createdBy;
    @JsonProperty("sort_order")
    private Integer sortOrder;
    /**
     * With a Boolean field named isActive, Lombok's getter is getIsActive, so without this
     * annotation Jackson would expose the field as isActive. The annotation pins the name to
     * is_active, and the other is_ fields follow the same pattern.
     */
    @JsonProperty("is_active")
    private Boolean isActive;
    @JsonProperty("is_private")
    private Boolean isPrivate;
    @JsonProperty("is_one_time")
    private Boolean isOneTime;
    @JsonProperty("enable_custom_link")
    private Boolean enableCustomLink;
    @JsonProperty("custom_link")
    private String customLink;
    @JsonProperty("custom_link_text")
    private String customLinkText;
    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    @JsonProperty("usd_price")
    private Integer usdPrice;

    /**
     * Convert PackagePlan entity to DTO
     * @param entity The PackagePlan entity
     * @return PackageDto or null if entity is null
     */
    public static PackageDto fromEntity(PackagePlan entity) {
        // A null entity gives a null DTO rather than an empty one, so callers must check for null
        // before use.
        if (entity == null) {
            return null;
        }

        // Any field not passed to the builder stays null in the result.
        return PackageDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .locationCount(entity.getLocationCount())
                .userCount(entity.getUserCount())
                .productCount(entity.getProductCount())
                .bookings(entity.getBookings())
                .kitchen(entity.getKitchen())
                .orderScreen(entity.getOrderScreen())
                .tables(entity.getTables())
                .invoiceCount(entity.getInvoiceCount())
                .interval(entity.getInterval() != null ? entity.getInterval().name() : null)
                .intervalCount(entity.getIntervalCount())
                .trialDays(entity.getTrialDays())
                .price(entity.getPrice())
                .createdBy(entity.getCreatedBy())
                .sortOrder(entity.getSortOrder())
                .isActive(entity.getIsActive())
                .isPrivate(entity.getIsPrivate())
                .isOneTime(entity.getIsOneTime())
                .enableCustomLink(entity.getEnableCustomLink())
                .customLink(entity.getCustomLink())
                .customLinkText(entity.getCustomLinkText())
                .deletedAt(entity.getDeletedAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Convert DTO to PackagePlan entity
     * @param entity The target entity to populate, or null to create a new one
     * @return The populated entity
     */
    public PackagePlan toEntity(PackagePlan entity) {
        // With no target, a fresh entity is filled in. Otherwise the given entity is changed in
        // place.
        if (entity == null) {
            entity = new PackagePlan();
        }

        // Update entity fields with DTO values
        entity.setId(this.id);
        // Each setter writes its DTO value without any check, so a null field in the DTO clears
        // the matching entity field. A partly filled DTO therefore wipes the values it leaves out.
        entity.setName(this.name);
        entity.setDescription(this.description);
        entity.setLocationCount(this.locationCount);
        entity.setUserCount(this.userCount);
        entity.setProductCount(this.productCount);
        entity.setBookings(this.bookings);
        entity.setKitchen(this.kitchen);
        entity.setOrderScreen(this.orderScreen);
        entity.setTables(this.tables);
        entity.setInvoiceCount(this.invoiceCount);

        // Only the interval is guarded, so a null interval keeps the entity's existing value.
        // valueOf matches the constant name exactly, including case, and throws
        // IllegalArgumentException for any other string.
        if (this.interval != null) {
            entity.setInterval(PackagePlan.Interval.valueOf(this.interval));
        }

        entity.setIntervalCount(this.intervalCount);
        entity.setTrialDays(this.trialDays);
        entity.setPrice(this.price);
        entity.setCreatedBy(this.createdBy);
        entity.setSortOrder(this.sortOrder);
        entity.setIsActive(this.isActive);
        entity.setIsPrivate(this.isPrivate);
        entity.setIsOneTime(this.isOneTime);
        entity.setEnableCustomLink(this.enableCustomLink);
        entity.setCustomLink(this.customLink);
        entity.setCustomLinkText(this.customLinkText);
        // The timestamps are also taken from the DTO, so the stored created, updated and deleted
        // times become whatever the DTO carries.
        entity.setDeletedAt(this.deletedAt);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);

        // The caller's own instance is returned when one was passed in, and the new instance
        // otherwise.
        return entity;
    }
}
