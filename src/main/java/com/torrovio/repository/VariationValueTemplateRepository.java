/*
 * Spring Data repository for a variation template's values, looked up, checked and deleted by
 * parent template ID.
 */
package com.torrovio.repository;

import com.torrovio.model.VariationValueTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VariationValueTemplateRepository extends JpaRepository<VariationValueTemplate, Long> {

    List<VariationValueTemplate> findByVariationTemplateId(Long variationTemplateId);

    /**
     * The name check is scoped to one template; the same name can exist under another template.
     */
    boolean existsByVariationTemplateIdAndName(Long variationTemplateId, String name);

    void deleteByVariationTemplateId(Long variationTemplateId);
}
