/*
 * Spring Data JPA repository for Transaction rows, combining derived finders, JPQL and
 * Specification filtering. The JPQL queries treat type "sell" with isSuspend as parked sales and
 * exclude rows with deletedAt set. The last-invoice query takes the digits after the first "-" of
 * numbers starting with the prefix and returns the largest. For example, ABC-0041 gives 41. With
 * no match it gives null, so callers must handle null before adding one.
 */
package com.torrovio.repository;

import com.torrovio.model.Transaction;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The derived finders here do not filter on deletedAt, and the status finders use Pageable only to
 * limit and offset their lists.
 */
@Repository
public interface TransactionRepository extends JpaRepository<Transaction, Long>, JpaSpecificationExecutor<Transaction> {
    
    // Find transactions by business ID
    Page<Transaction> findByBusinessId(Long businessId, Pageable pageable);
    
    // Find suspended sales by location
    @Query("SELECT t FROM Transaction t WHERE t.businessId = :businessId AND t.locationId = :locationId AND t.type = 'sell' AND t.isSuspend = true AND t.deletedAt IS NULL ORDER BY t.transactionDate DESC")
    List<Transaction> findSuspendedSalesByLocation(@Param("businessId") Long businessId, @Param("locationId") Long locationId);
    
    // Get last invoice number for business and prefix
    @Query("SELECT MAX(CAST(SUBSTRING(t.invoiceNo, LOCATE('-', t.invoiceNo) + 1) AS integer)) FROM Transaction t WHERE t.businessId = :businessId AND t.invoiceNo LIKE CONCAT(:prefix, '%') AND t.deletedAt IS NULL")
    Long getLastInvoiceNumber(@Param("businessId") Long businessId, @Param("prefix") String prefix);
    
    // Count transactions by type
    int countByBusinessIdAndType(Long businessId, String type);
    
    // Find transactions by status and creator
    List<Transaction> findByBusinessIdAndStatusAndCreatedByOrderByTransactionDateDesc(Long businessId, String status, Long createdBy, Pageable pageable);
    
    // Find transactions by status and payment status
    List<Transaction> findByBusinessIdAndStatusAndPaymentStatusOrderByTransactionDateDesc(Long businessId, String status, String paymentStatus, Pageable pageable);
    
    // Search transactions by invoice number
    List<Transaction> findByBusinessIdAndStatusAndPaymentStatusAndInvoiceNoContainingOrderByTransactionDateDesc(Long businessId, String status, String paymentStatus, String invoiceNo, Pageable pageable);
    
    // Sync methods
    List<Transaction> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime updatedAt);
    
    /**
     * Searches every business, ignoring case, and throws if two transactions share the invoice
     * number.
     */
    Optional<Transaction> findByInvoiceNoIgnoreCase(String invoiceNo);
    
    List<Transaction> findByPaymentStatusAndEtimsStatus(String paymentStatus, String etimsStatus);
}
