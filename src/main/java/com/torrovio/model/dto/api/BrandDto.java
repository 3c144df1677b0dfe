/*
 * Carries a brand between its JSON form, where multiword fields use snake_case names, and the
 * Brand entity. fromEntity copies each entity field into a new DTO, and toEntity copies the same
 * eight fields back in the same order. A field added to the class needs a line in both methods, or
 * it is lost on a round trip.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Brand;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Brand}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BrandDto {

    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    private String name;

    private String description;

    @JsonProperty("created_by")
    private Long createdBy;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    public static BrandDto fromEntity(Brand entity) {
        // A null entity gives a null DTO, so callers must check the result before using it.
        if (entity == null) return null;
        return BrandDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .name(entity.getName())
                .description(entity.getDescription())
                .createdBy(entity.getCreatedBy())
                .deletedAt(entity.getDeletedAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Fills the given brand, or a new one when null; every field is overwritten.
     */
    public Brand toEntity(Brand entity) {
        if (entity == null) {
            entity = new Brand();
        }
        // The id is overwritten too, so filling an existing brand with a DTO of another id makes
        // the entity point at that other row.
        entity.setId(id);
        entity.setBusinessId(businessId);
        entity.setName(name);
        entity.setDescription(description);
        entity.setCreatedBy(createdBy);
        entity.setDeletedAt(deletedAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
