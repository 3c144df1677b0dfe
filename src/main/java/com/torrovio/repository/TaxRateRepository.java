/*
 * Derived Spring Data finders for TaxRate rows, keyed mostly by business.
 */
package com.torrovio.repository;

import com.torrovio.model.TaxRate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaxRateRepository extends JpaRepository<TaxRate, Long> {
    
    List<TaxRate> findByBusinessId(Long businessId);
    
    List<TaxRate> findByBusinessIdAndIsTaxGroup(Long businessId, Boolean isTaxGroup);
    
    /**
     * Leaves out soft-deleted rates, meaning those with deletedAt set, whereas findByBusinessId
     * keeps them.
     */
    List<TaxRate> findByBusinessIdAndDeletedAtIsNull(Long businessId);
    
    List<TaxRate> findByWoocommerceTaxRateId(Integer woocommerceTaxRateId);
}
