/*
 * Maps a role assignment, made of a role id and a model type and id, between snake_case JSON and
 * the ModelHasRole entity. toEntity copies the three fields onto an entity, and fromEntity copies
 * them back, returning null for a null entity.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.ModelHasRole;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ModelHasRoleDto {
        
    @JsonProperty("role_id")
    private Long roleId;
    
    @JsonProperty("model_type")
    private String modelType;
    
    @JsonProperty("model_id")
    private Long modelId;
    
    /**
     * Convert DTO to ModelHasRole entity
     */
    public ModelHasRole toEntity(ModelHasRole entity) {
        // A non-null entity is updated in place and returned. All three fields are always
        // overwritten, so null DTO values clear the entity's values.
        if (entity == null) {
            entity = new ModelHasRole();
        }
        entity.setRoleId(this.roleId);
        entity.setModelType(this.modelType);
        entity.setModelId(this.modelId);
        return entity;
    }
    
    /**
     * Create DTO from entity
     */
    public static ModelHasRoleDto fromEntity(ModelHasRole entity) {
        if (entity == null) {
            return null;
        }

        return ModelHasRoleDto.builder()
                .roleId(entity.getRoleId())
                .modelType(entity.getModelType())
                .modelId(entity.getModelId())
                .build();
    }
}
