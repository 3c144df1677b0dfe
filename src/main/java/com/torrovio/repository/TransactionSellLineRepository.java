/*
 * Derived Spring Data finders for the sell lines of a transaction, with or without soft-deleted
 * lines.
 */
package com.torrovio.repository;

import com.torrovio.model.TransactionSellLine;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TransactionSellLineRepository extends JpaRepository<TransactionSellLine, Long> {
    
    List<TransactionSellLine> findByTransactionIdAndDeletedAtIsNull(Long transactionId);
    
    /**
     * Returns at most one line and throws on several. A null variationId is matched as IS NULL.
     */
    Optional<TransactionSellLine> findByTransactionIdAndProductIdAndVariationId(Long transactionId, Long productId, Long variationId);
    
    List<TransactionSellLine> findByTransactionId(Long transactionId);
}
