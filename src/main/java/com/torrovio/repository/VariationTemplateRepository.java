/*
 * Spring Data repository for variation templates, queried and bulk-deleted by owning business ID.
 */
package com.torrovio.repository;

import com.torrovio.model.VariationTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VariationTemplateRepository extends JpaRepository<VariationTemplate, Long> {

    List<VariationTemplate> findByBusinessId(Long businessId);

    /**
     * Derived delete query; callers need an active transaction.
     */
    void deleteByBusinessId(Long businessId);
}
