/*
 * Reads the invoice layouts that belong to a business.
 */
package com.torrovio.repository;

import com.torrovio.model.InvoiceLayout;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InvoiceLayoutRepository extends JpaRepository<InvoiceLayout, Long> {
    List<InvoiceLayout> findByBusinessId(Long businessId);
    /**
     * Returns a list, not an Optional, so several layouts flagged as default come back without
     * error.
     */
    List<InvoiceLayout> findByBusinessIdAndIsDefaultTrue(Long businessId);
}
