/*
 * Spring Data JPA repository for Brand rows, scoped by business id and built mostly from derived
 * query names. Methods ending in DeletedAtIsNull skip rows whose deletedAt is set; the others,
 * including the name existence check, return those rows too.
 */
package com.torrovio.repository;

import com.torrovio.model.Brand;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface BrandRepository extends JpaRepository<Brand, Long> {

    List<Brand> findByBusinessId(Long businessId);

    List<Brand> findByBusinessIdAndDeletedAtIsNull(Long businessId);

    Page<Brand> findByBusinessIdAndDeletedAtIsNull(Long businessId, Pageable pageable);

    List<Brand> findByBusinessIdAndNameContainingIgnoreCase(Long businessId, String name);

    Optional<Brand> findByBusinessIdAndNameAndDeletedAtIsNull(Long businessId, String name);

    /**
     * Case-insensitive substring match on name: for searchTerm "ac", both "Acme" and "Black"
     * match. Deleted brands are left out.
     */
    @Query("SELECT b FROM Brand b WHERE b.businessId = :businessId AND " +
            "LOWER(b.name) LIKE LOWER(CONCAT('%', :searchTerm, '%')) AND b.deletedAt IS NULL")
    Page<Brand> searchBrands(Long businessId, String searchTerm, Pageable pageable);

    boolean existsByNameIgnoreCaseAndBusinessId(String name, Long businessId);

    /**
     * Not scoped by business. Returns brands changed strictly after the timestamp, oldest change
     * first.
     */
    List<Brand> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime timestamp);
    Optional<Brand> findByBusinessIdAndNameIgnoreCase(Long businessId, String name);

}
