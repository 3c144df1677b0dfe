package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

/**
 * Role assignment: role_id given to the model (model_type, e.g. "App\User", and model_id).
 * The three columns are the key (ModelHasRoleId). ModelHasRoleRepository names the entity as its
 * id type; its callers look rows up by role and model id only, never by id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "model_has_roles", indexes = {
    @Index(name = "model_has_roles_model_id_model_type_index", columnList = "model_id, model_type")
})
@IdClass(ModelHasRole.ModelHasRoleId.class)
public class ModelHasRole {

    // Key fields; @IdClass requires their names and types to match ModelHasRoleId. roleId is the
    // writable copy of role_id, since role below is read-only.
    @Id
    @Column(name = "role_id", nullable = false)
    private Long roleId;

    @Id
    @Column(name = "model_type", nullable = false, length = 191)
    private String modelType;

    @Id
    @Column(name = "model_id", nullable = false)
    private Long modelId;

    // Read-only; Role.modelHasRoles is mapped by it. Kept out of equals, hashCode and toString.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Role role;

    /**
     * Key of a row: the three key columns.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ModelHasRoleId implements Serializable {
        private Long roleId;
        private String modelType;
        private Long modelId;
    }
}
