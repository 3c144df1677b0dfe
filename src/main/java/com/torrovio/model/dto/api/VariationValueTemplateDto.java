/*
 * Carries a variation value, linked to its template by variation_template_id, between its JSON
 * form and the VariationValueTemplate entity. fromEntity and toEntity copy the same five fields in
 * opposite directions with no defaults.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.VariationValueTemplate;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.VariationValueTemplate}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VariationValueTemplateDto {

    private Long id;

    private String name;

    @JsonProperty("variation_template_id")
    private Long variationTemplateId;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    public static VariationValueTemplateDto fromEntity(VariationValueTemplate entity) {
        // A null entity gives a null DTO rather than an empty one.
        if (entity == null) return null;
        return VariationValueTemplateDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .variationTemplateId(entity.getVariationTemplateId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Fills the given value, or a new one when null.
     */
    public VariationValueTemplate toEntity(VariationValueTemplate entity) {
        if (entity == null) {
            entity = new VariationValueTemplate();
        }
        // The id has to be set here because the entity does not generate one; without it the
        // entity cannot be persisted.
        entity.setId(id);
        entity.setName(name);
        entity.setVariationTemplateId(variationTemplateId);
        // Because createdAt is set here, the entity's persist callback keeps this value instead of
        // stamping the current time; updatedAt is replaced by the callbacks on insert and on
        // update.
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
