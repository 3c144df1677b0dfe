/*
 * Spring Data JPA repository for TransactionPayment rows, with derived finders plus
 * Specification-based dynamic filtering from JpaSpecificationExecutor.
 */
package com.torrovio.repository;

import com.torrovio.model.TransactionPayment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TransactionPaymentRepository extends JpaRepository<TransactionPayment, Long>, JpaSpecificationExecutor<TransactionPayment> {
    
    List<TransactionPayment> findByTransactionId(Long transactionId);
    
    /**
     * Compares reference numbers ignoring case, and throws if two payments in a business match.
     */
    Optional<TransactionPayment> findByBusinessIdAndPaymentRefNoIgnoreCase(Long businessId, String paymentRefNo);
}
