/*
 * Contact queries within one business: lookups by type, status, group, mobile, email or contactId
 * code, text search, and filters on credit limit, reward points and balance. Many plain finders
 * return rows whose deletedAt is set. The search queries and the existence checks exclude those
 * rows, so validation ignores deleted contacts. Results come back as lists, Optionals, or Spring
 * Data pages sized by the Pageable.
 */
package com.torrovio.repository;

import com.torrovio.model.Contact;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContactRepository extends JpaRepository<Contact, Long> {

    // Basic queries
    List<Contact> findByBusinessId(Long businessId);

    /**
     * Same as findByBusinessId, minus rows whose deletedAt is set.
     */
    List<Contact> findByBusinessIdAndDeletedAtIsNull(Long businessId);

    List<Contact> findByBusinessIdAndType(Long businessId, String type);

    Page<Contact> findByBusinessIdAndTypeAndDeletedAtIsNull(Long businessId, String type, Pageable pageable);

    List<Contact> findByBusinessIdAndContactStatus(Long businessId, String contactStatus);

    List<Contact> findByBusinessIdAndTypeAndContactStatus(Long businessId, String type, String contactStatus);

    List<Contact> findByBusinessIdAndCustomerGroupId(Long businessId, Long customerGroupId);

    /**
     * contactId is a string code compared without regard to case, so "c001" finds "C001". More
     * than one match makes the Optional query throw.
     */
    Optional<Contact> findByBusinessIdAndContactIdIgnoreCase(Long businessId, String contactId);

    /**
     * Exact match on mobile that includes deleted contacts, unlike
     * existsByBusinessIdAndMobileAndDeletedAtIsNull.
     */
    Optional<Contact> findByBusinessIdAndMobile(Long businessId, String mobile);

    Optional<Contact> findByBusinessIdAndEmail(Long businessId, String email);

    List<Contact> findByBusinessIdAndIsDefaultTrue(Long businessId);

    // Search queries (excluding deleted contacts)
    @Query("SELECT c FROM Contact c WHERE c.businessId = :businessId AND " +
            "(c.name LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.mobile LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.email LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.contactId LIKE CONCAT('%', :searchTerm, '%')) AND " +
            "c.deletedAt IS NULL")
    Page<Contact> searchContacts(@Param("businessId") Long businessId,
                                 @Param("searchTerm") String searchTerm,
                                 Pageable pageable);

    /**
     * Page over every contact of the business, deleted rows included.
     */
    Page<Contact> findByBusinessId(Long businessId, Pageable pageable);

    // Existence checks for validation
    boolean existsByBusinessIdAndMobileAndDeletedAtIsNull(Long businessId, String mobile);

    /**
     * True only when an undeleted contact of this business already has the email, so the email of
     * a deleted contact counts as free.
     */
    boolean existsByBusinessIdAndEmailAndDeletedAtIsNull(Long businessId, String email);

    boolean existsByBusinessIdAndContactIdAndDeletedAtIsNull(Long businessId, String contactId);

    // Paginated queries by type
    Page<Contact> findByBusinessIdAndType(Long businessId, String type, Pageable pageable);

    /**
     * Pages contacts by type and status together; deleted rows are not excluded.
     */
    Page<Contact> findByBusinessIdAndTypeAndContactStatus(Long businessId, String type, String contactStatus, Pageable pageable);

    // Credit, reward and balance queries
    @Query("SELECT c FROM Contact c WHERE c.businessId = :businessId AND " +
            "c.type = :type AND c.creditLimit > :minCredit")
    Page<Contact> findByBusinessIdAndTypeAndCreditLimitGreaterThan(
            @Param("businessId") Long businessId,
            @Param("type") String type,
            @Param("minCredit") BigDecimal minCredit,
            Pageable pageable);

    /**
     * Strict comparison: with minPoints 100, a contact holding exactly 100 points is left out.
     * Deleted contacts are not filtered out.
     */
    @Query("SELECT c FROM Contact c WHERE c.businessId = :businessId AND " +
            "c.type = :type AND c.totalRewardPoints > :minPoints")
    Page<Contact> findByBusinessIdAndTypeAndTotalRewardPointsGreaterThan(
            @Param("businessId") Long businessId,
            @Param("type") String type,
            @Param("minPoints") Integer minPoints,
            Pageable pageable);

    /**
     * Strict less-than on balance: maxBalance 0 returns only contacts with a negative balance. A
     * null balance never matches, because an SQL comparison with null is not true.
     */
    @Query("SELECT c FROM Contact c WHERE c.businessId = :businessId AND " +
            "c.type = :type AND c.balance < :maxBalance")
    Page<Contact> findByBusinessIdAndTypeAndBalanceLessThan(
            @Param("businessId") Long businessId,
            @Param("type") String type,
            @Param("maxBalance") BigDecimal maxBalance,
            Pageable pageable);

    /**
     * Same match as searchContacts, limited to one type. No LOWER is applied here, so case
     * sensitivity follows the database collation.
     */
    @Query("SELECT c FROM Contact c WHERE c.businessId = :businessId AND " +
            "c.type = :type AND " +
            "(c.name LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.mobile LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.email LIKE CONCAT('%', :searchTerm, '%') OR " +
            " c.contactId LIKE CONCAT('%', :searchTerm, '%')) AND " +
            "c.deletedAt IS NULL")
    Page<Contact> searchCustomers(@Param("businessId") Long businessId,
                                  @Param("type") String type,
                                  @Param("searchTerm") String searchTerm,
                                  Pageable pageable);

    // Sync-related methods
    List<Contact> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime timestamp);

    // Find by ID or contactId
    Optional<Contact> findByIdOrContactId(Long id, String contactId);
}
