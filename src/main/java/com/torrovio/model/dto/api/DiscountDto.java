/*
 * Carries a discount between the API's snake_case JSON and the Discount entity. fromEntity copies
 * the stored fields along with values the entity computes (current activity, display text, day
 * counts), builds a status label, and collects variation ids; fromEntityWithDetails adds full
 * variation objects on top of that. toEntity writes the editable fields back onto an existing or
 * new entity and fills defaults for a missing amount and missing flags. The remaining getters
 * build labels and badge classes from fields already set, so status must be filled, as fromEntity
 * does, before getStatusBadgeClass can return anything but its fallback.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Discount;
import com.torrovio.model.Variation;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiscountDto {

    private Long id;
    private String name;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("brand_id")
    private Long brandId;

    @JsonProperty("category_id")
    private Long categoryId;

    @JsonProperty("location_id")
    private Long locationId;

    private Integer priority;

    @JsonProperty("discount_type")
    private String discountType;

    @JsonProperty("discount_amount")
    private BigDecimal discountAmount;

    @JsonProperty("starts_at")
    private LocalDateTime startsAt;

    @JsonProperty("ends_at")
    private LocalDateTime endsAt;

    @JsonProperty("is_active")
    private Boolean isActive;

    @JsonProperty("applicable_in_spg")
    private Boolean applicableInSpg;

    @JsonProperty("applicable_in_cg")
    private Boolean applicableInCg;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    @JsonProperty("variations")
    private List<VariationDto> variations;

    @JsonProperty("variation_ids")
    private List<Long> variationIds;

    @JsonProperty("is_currently_active")
    private Boolean isCurrentlyActive;

    @JsonProperty("status")
    private String status;

    @JsonProperty("discount_display")
    private String discountDisplay;

    @JsonProperty("days_until_start")
    private Long daysUntilStart;

    @JsonProperty("days_until_end")
    private Long daysUntilEnd;

    public static DiscountDto fromEntity(Discount entity) {
        if (entity == null) return null;

        DiscountDto dto = DiscountDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .businessId(entity.getBusinessId())
                .brandId(entity.getBrandId())
                .categoryId(entity.getCategoryId())
                .locationId(entity.getLocationId())
                .priority(entity.getPriority())
                .discountType(entity.getDiscountType())
                .discountAmount(entity.getDiscountAmount())
                .startsAt(entity.getStartsAt())
                .endsAt(entity.getEndsAt())
                .isActive(entity.getIsActive())
                .applicableInSpg(entity.getApplicableInSpg())
                .applicableInCg(entity.getApplicableInCg())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .isCurrentlyActive(entity.isCurrentlyActive())
                .status(getStatusText(entity))
                .discountDisplay(entity.getDiscountDisplay())
                .daysUntilStart(entity.getDaysUntilStart())
                .daysUntilEnd(entity.getDaysUntilEnd())
                .build();

        // Map variation ids if available
        if (entity.getVariations() != null && !entity.getVariations().isEmpty()) {
            // When the entity has no variations, variationIds stays null rather than an empty
            // list, and getApplicableToDisplay treats both cases the same way.
            dto.setVariationIds(
                    entity.getVariations().stream()
                            .map(Variation::getId)
                            .collect(Collectors.toList())
            );
        }

        return dto;
    }

    public static DiscountDto fromEntityWithDetails(Discount entity) {
        // A null entity returns null here before the entity is read again. The result carries both
        // variationIds from fromEntity and the nested variation objects.
        DiscountDto dto = fromEntity(entity);
        if (dto == null) return null;

        // Map variations if available
        if (entity.getVariations() != null && !entity.getVariations().isEmpty()) {
            dto.setVariations(
                    entity.getVariations().stream()
                            .map(VariationDto::fromEntity)
                            .collect(Collectors.toList())
            );
        }

        return dto;
    }

    /**
     * Every listed field is overwritten on a passed-in entity, including id, even when the DTO
     * value is null. Variations and the timestamps are left untouched. A null amount becomes zero,
     * a null isActive becomes true, and null applicability flags become false.
     */
    public Discount toEntity(Discount entity) {
        if (entity == null) {
            entity = new Discount();
        }

        entity.setId(this.id);
        entity.setName(this.name);
        entity.setBusinessId(this.businessId);
        entity.setBrandId(this.brandId);
        entity.setCategoryId(this.categoryId);
        entity.setLocationId(this.locationId);
        entity.setPriority(this.priority);
        entity.setDiscountType(this.discountType);
        entity.setDiscountAmount(this.discountAmount != null ? this.discountAmount : BigDecimal.ZERO);
        entity.setStartsAt(this.startsAt);
        entity.setEndsAt(this.endsAt);
        entity.setIsActive(this.isActive != null ? this.isActive : true);
        entity.setApplicableInSpg(this.applicableInSpg != null ? this.applicableInSpg : false);
        entity.setApplicableInCg(this.applicableInCg != null ? this.applicableInCg : false);

        return entity;
    }

    private static String getStatusText(Discount entity) {
        // The checks run in a fixed order. An inactive discount reports "Inactive" even if it has
        // also ended, and an ended one reports "Expired" before the upcoming check runs. "Unknown"
        // is returned only when none of the entity's checks hold.
        if (!entity.getIsActive()) {
            return "Inactive";
        } else if (entity.hasEnded()) {
            return "Expired";
        } else if (entity.isUpcoming()) {
            return "Upcoming";
        } else if (entity.isCurrentlyActive()) {
            return "Active";
        }
        return "Unknown";
    }

    public String getFormattedDateRange() {
        if (startsAt == null && endsAt == null) {
            return "No time limit";
        }

        // Only the date part is kept and the time of day is dropped. A missing side is shown as
        // "No start" or "No end".
        String start = startsAt != null ? startsAt.toLocalDate().toString() : "No start";
        String end = endsAt != null ? endsAt.toLocalDate().toString() : "No end";

        return start + " to " + end;
    }

    public String getApplicableToDisplay() {
        StringBuilder sb = new StringBuilder();
        if (brandId != null) sb.append("Brand, ");
        if (categoryId != null) sb.append("Category, ");
        if (locationId != null) sb.append("Location, ");
        // For example, a brand id plus two variation ids produces "Brand, 2 specific items".
        if (variationIds != null && !variationIds.isEmpty()) sb.append(variationIds.size() + " specific items, ");

        if (sb.length() > 0) {
            // Every appended part ends with ", ", so removing the last two characters leaves a
            // clean list.
            sb.setLength(sb.length() - 2); // Remove trailing comma
            return sb.toString();
        }
        return "No specific applicability";
    }

    public String getPriorityDisplay() {
        // The thresholds are checked from highest to lowest. For example, 75 fails the first check
        // and passes the second, giving "High". Anything below 10, including negative values, is
        // "Low".
        if (priority == null) return "Normal";
        if (priority >= 100) return "Highest";
        if (priority >= 50) return "High";
        if (priority >= 10) return "Medium";
        return "Low";
    }

    public String getStatusBadgeClass() {
        if (status == null) return "badge-light";
        // The cases must match the exact strings produced by getStatusText. "Unknown" and any
        // other value fall through to "badge-light".
        switch (status) {
            case "Active": return "badge-success";
            case "Upcoming": return "badge-info";
            case "Expired": return "badge-secondary";
            case "Inactive": return "badge-warning";
            default: return "badge-light";
        }
    }

    public String getTypeDisplay() {
        // The type is compared without regard to case. Any other type is returned unchanged, and a
        // null type stays null.
        if ("percentage".equalsIgnoreCase(discountType)) {
            return "Percentage (%)";
        } else if ("fixed".equalsIgnoreCase(discountType)) {
            return "Fixed Amount ($)";
        }
        return discountType;
    }

    public boolean isPercentage() {
        return "percentage".equalsIgnoreCase(discountType);
    }

    public boolean isFixed() {
        return "fixed".equalsIgnoreCase(discountType);
    }

    @Override
    public String toString() {
        // A null name or a null display value is printed as the text "null".
        return name + " (" + discountDisplay + ")";
    }
}
