/*
 * Manages rows assigning a role id to a model id; the entity class itself serves as its id type.
 */
package com.torrovio.repository;

import com.torrovio.model.ModelHasRole;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ModelHasRoleRepository extends JpaRepository<ModelHasRole, ModelHasRole> {

    Optional<ModelHasRole> findByRoleIdAndModelId(Long roleId, Long modelId);

    boolean existsByRoleIdAndModelId(Long roleId, Long modelId);

    /**
     * A derived delete loads the matching rows and removes each one, so it needs an active
     * transaction.
     */
    void deleteByRoleIdAndModelId(Long roleId, Long modelId);

}
