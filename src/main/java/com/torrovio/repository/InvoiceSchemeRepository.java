/*
 * Reads the invoice schemes of a business, by id, by default flag or by scheme type.
 */
package com.torrovio.repository;

import com.torrovio.model.InvoiceScheme;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InvoiceSchemeRepository extends JpaRepository<InvoiceScheme, Long> {

    List<InvoiceScheme> findByBusinessId(Long businessId);

    /**
     * Scoping the id lookup by businessId returns empty for a scheme owned by another business.
     */
    Optional<InvoiceScheme> findByBusinessIdAndId(Long businessId, Long id);

    // Find default scheme for business
    Optional<InvoiceScheme> findByBusinessIdAndIsDefault(Long businessId, Boolean isDefault);

    // Find by scheme type
    List<InvoiceScheme> findByBusinessIdAndSchemeType(Long businessId, InvoiceScheme.SchemeType schemeType);
}
