package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Role;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleDto {

    private Long id;

    @JsonProperty("name")
    private String name;

    /**
     * The builder fills in "web" only when guardName is never called; passing null explicitly
     * keeps null.
     */
    @Builder.Default
    @JsonProperty("guard_name")
    private String guardName = "web";

    @JsonProperty("business_id")
    private Long businessId;

    @Builder.Default
    @JsonProperty("is_default")
    private Boolean isDefault = false;

    @Builder.Default
    @JsonProperty("is_service_staff")
    private Boolean isServiceStaff = false;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Nombre limpio sin el ID del business
     */
    @JsonProperty("clean_name")
    private String cleanName;

    @JsonProperty("model_has_roles")
    private List<ModelHasRoleDto> modelHasRoles;

    /**
     * Builder personalizado que limpia automáticamente el nombre
     */
    public static class RoleDtoBuilder {
        public RoleDtoBuilder name(String name) {
            this.name = name;
            // Auto-limpiar el nombre: se quita todo desde el último '#'
            if (name != null && name.contains("#")) {
                // Everything from the last '#' is cut: "admin#5" gives "admin", "a#b#3" gives
                // "a#b". Only this builder path derives cleanName; the @Data setter setName leaves
                // it unchanged.
                this.cleanName = name.substring(0, name.lastIndexOf('#'));
            } else {
                this.cleanName = name;
            }
            return this;
        }
    }

    /**
     * Convierte la entidad Role a RoleDto
     */
    public static RoleDto fromEntity(Role entity) {
        if (entity == null) {
            return null;
        }

        // cleanName is set after name, so the entity's value replaces the one derived from name,
        // even when the entity's value is null.
        RoleDto dto = RoleDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .guardName(entity.getGuardName())
                .businessId(entity.getBusinessId())
                .isDefault(entity.getIsDefault())
                .isServiceStaff(entity.getIsServiceStaff())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .cleanName(entity.getCleanName())
                .build();

        // Mapear las relaciones modelHasRoles si existen
        if (entity.getModelHasRoles() != null && !entity.getModelHasRoles().isEmpty()) {
            // With a null or empty list on the entity, modelHasRoles stays null rather than
            // becoming an empty list.
            dto.setModelHasRoles(entity.getModelHasRoles().stream()
                    .map(ModelHasRoleDto::fromEntity)
                    .collect(Collectors.toList()));
        }

        return dto;
    }

    /**
     * Convierte RoleDto a la entidad Role
     */
    public Role toEntity() {
        Role entity = new Role();
        // cleanName, timestamps and modelHasRoles are not copied to the entity.
        entity.setId(this.id);
        entity.setName(this.name);
        // A guard name may still be null after the builder or setters, so the "web" default is
        // applied again here.
        entity.setGuardName(this.guardName != null ? this.guardName : "web");
        entity.setBusinessId(this.businessId);
        entity.setIsDefault(this.isDefault != null ? this.isDefault : false);
        entity.setIsServiceStaff(this.isServiceStaff != null ? this.isServiceStaff : false);

        return entity;
    }

    /**
     * Convierte RoleDto a la entidad Role para actualización
     */
    public Role toEntity(Role existingEntity) {
        if (existingEntity == null) {
            existingEntity = new Role();
        }

        // The id is overwritten even when it is null.
        existingEntity.setId(this.id);
        existingEntity.setName(this.name);
        existingEntity.setGuardName(this.guardName != null ? this.guardName : "web");
        existingEntity.setBusinessId(this.businessId);
        existingEntity.setIsDefault(this.isDefault != null ? this.isDefault : false);
        existingEntity.setIsServiceStaff(this.isServiceStaff != null ? this.isServiceStaff : false);

        return existingEntity;
    }

    /**
     * Convierte una lista de entidades Role a RoleDto
     */
    public static List<RoleDto> fromEntities(List<Role> entities) {
        // Null gives null, and null elements map to null entries.
        if (entities == null) {
            return null;
        }
        return entities.stream()
                .map(RoleDto::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Verifica si el rol está eliminado (siempre false)
     */
    public boolean isDeleted() {
        return false;
    }

    /**
     * Obtiene el nombre sin el business_id para mostrar
     */
    public String getDisplayName() {
        return cleanName != null ? cleanName : name;
    }

    /**
     * Verifica si es un rol de superadmin
     */
    public boolean isSuperAdmin() {
        // The comparison is exact and case-sensitive on cleanName, so a null cleanName always
        // gives false.
        return "superadmin".equals(cleanName);
    }

    /**
     * Verifica si es un rol de admin
     */
    public boolean isAdmin() {
        return "admin".equals(cleanName);
    }

    /**
     * Verifica si es un rol de cashier
     */
    public boolean isCashier() {
        return "cashier".equals(cleanName);
    }

    /**
     * Verifica si es un rol de manager
     */
    public boolean isManager() {
        return "manager".equals(cleanName);
    }

    /**
     * Verifica si es un rol de staff
     */
    public boolean isStaff() {
        return "staff".equals(cleanName);
    }

    /**
     * Verifica si es un rol de customer
     */
    public boolean isCustomer() {
        return "customer".equals(cleanName);
    }

    /**
     * Verifica si es un rol de supplier
     */
    public boolean isSupplier() {
        return "supplier".equals(cleanName);
    }

    /**
     * Obtiene el nombre completo con business_id
     */
    public String getFullNameWithBusinessId() {
        if (cleanName == null)
            return name;
        if (businessId == null)
            return cleanName;
        // For example, cleanName "admin" with businessId 5 gives "admin#5".
        return cleanName + "#" + businessId;
    }

    /**
     * Verifica si el rol pertenece a un business específico
     */
    public boolean isForBusiness(Long businessId) {
        // This is false when either id is null.
        return this.businessId != null && this.businessId.equals(businessId);
    }
}
