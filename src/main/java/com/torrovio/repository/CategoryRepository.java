/*
 * Category lookups by business, parent, slug, short code or external catalog id.
 * JpaSpecificationExecutor also accepts composed Specification filters. Only the two
 * DeletedAtIsNull methods drop rows whose deletedAt is set; the rest return them too.
 */
package com.torrovio.repository;

import com.torrovio.model.Category;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface CategoryRepository extends JpaRepository<Category, Long>, JpaSpecificationExecutor<Category> {

    List<Category> findByBusinessId(Long businessId);

    Page<Category> findByBusinessId(Long businessId, Pageable pageable);

    List<Category> findByBusinessIdAndCategoryType(Long businessId, String categoryType);

    /**
     * Children of a parent across every business; findByParentIdAndBusinessId keeps the lookup
     * within one business.
     */
    List<Category> findByParentId(Long parentId);

    List<Category> findByParentIdAndBusinessId(Long parentId, Long businessId);

    /**
     * Same filter as the method above, sorted by name from A to Z.
     */
    List<Category> findByParentIdAndBusinessIdOrderByNameAsc(Long parentId, Long businessId);

    Page<Category> findByBusinessIdAndNameContainingIgnoreCase(Long businessId, String searchTerm, Pageable pageable);

    Optional<Category> findByShortCodeAndBusinessId(String shortCode, Long businessId);

    Optional<Category> findBySlugAndBusinessId(String slug, Long businessId);

    /**
     * Not scoped by business, so a second category with the same external id makes this Optional
     * query throw instead of returning one row.
     */
    Optional<Category> findByWoocommerceCatId(Long wooCommerceCatId);

    List<Category> findByCreatedBy(Long createdBy);

    boolean existsByNameAndBusinessId(String name, Long businessId);

    Optional<Category> findByNameIgnoreCaseAndBusinessId(String name, Long businessId);

    List<Category> findByBusinessIdAndParentIdAndDeletedAtIsNull(Long businessId, Long parentId);

    List<Category> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime timestamp);

    List<Category> findByBusinessIdAndCategoryTypeAndDeletedAtIsNull(Long businessId, String categoryType);


}
