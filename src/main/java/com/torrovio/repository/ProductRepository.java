/*
 * Spring Data JPA repository for Product rows. Most finders are derived from their method names,
 * and the rest run explicit JPQL. Many queries are scoped by businessId, and activity is judged by
 * the isInactive flag, but the methods differ on whether a null flag counts as active. Paged
 * methods return a Page whose total comes from a count query that Spring Data issues. Each
 * explicit count method repeats the filters of its paged counterpart, so the two numbers agree.
 */
package com.torrovio.repository;

import com.torrovio.model.Product;
import com.torrovio.model.Product.ProductType;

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
public interface ProductRepository extends JpaRepository<Product, Long> {
    
    /**
     * Counts a product as active when isInactive is false or null. The derived
     * findByIsInactiveFalse below only compares with false, so rows with a null flag appear here
     * but not there.
     */
    @Query("SELECT p FROM Product p WHERE p.isInactive = false OR p.isInactive IS NULL")
    List<Product> findActiveProducts();
    
    List<Product> findByIsInactiveFalse();
    
    List<Product> findByBusinessIdAndIsInactiveFalse(Long businessId);
    
    List<Product> findByCategoryIdAndIsInactiveFalse(Long categoryId);
    
    List<Product> findByBrandId(Long brandId);
    
    /**
     * Returns empty when no row matches. If several rows share the SKU within one business, Spring
     * Data throws IncorrectResultSizeDataAccessException instead of picking one.
     */
    Optional<Product> findBySkuAndBusinessId(String sku, Long businessId);
    
    List<Product> findByNameContainingIgnoreCaseAndBusinessId(String name, Long businessId);
    
    List<Product> findByEnableStockTrue();
    
    List<Product> findByEnableStockTrueAndBusinessId(Long businessId);
    
    List<Product> findByNotForSellingFalse();
    
    List<Product> findByType(ProductType type);
    
    List<Product> findByTypeAndBusinessId(ProductType type, Long businessId);
    
    /**
     * Uses plain LIKE without LOWER, so whether "abc" matches "ABC" depends on the column's
     * collation. Inactive products are included, and % or _ in the search text act as wildcards.
     */
    @Query("SELECT p FROM Product p WHERE p.businessId = :businessId AND (p.name LIKE CONCAT('%', :search, '%') OR p.sku LIKE CONCAT('%', :search, '%'))")
    List<Product> searchProducts(@Param("businessId") Long businessId, @Param("search") String search);
    
    List<Product> findByBusinessIdAndTypeAndIsInactiveFalse(Long businessId, ProductType type);
    
    long countByBusinessId(Long businessId);
    
    long countByBusinessIdAndIsInactiveFalse(Long businessId);
    
    List<Product> findByWoocommerceProductIdIsNotNull();
    
    List<Product> findByBusinessIdAndWoocommerceDisableSyncFalse(Long businessId);
    
    boolean existsBySkuAndBusinessId(String sku, Long businessId);
    
    boolean existsByNameIgnoreCaseAndBusinessId(String name, Long businessId);
    
    // Pagination methods
    Page<Product> findByBusinessIdAndIsInactiveFalseAndTypeNot(Long businessId, ProductType type, Pageable pageable);
    
    Page<Product> findByBusinessId(Long businessId, Pageable pageable);
    
    /**
     * Covers a whole category across businesses. TypeNot drops the one type passed, and the
     * false-only isInactive test skips rows whose flag is null.
     */
    Page<Product> findByCategoryIdAndIsInactiveFalseAndTypeNot(Long categoryId, ProductType type, Pageable pageable);
    
    Page<Product> findByBrandId(Long brandId, Pageable pageable);
    
    Page<Product> findByEnableStockTrueAndBusinessId(Long businessId, Pageable pageable);
    
    Page<Product> findByTypeAndBusinessId(ProductType type, Long businessId, Pageable pageable);
    
    // Search methods with pagination
    @Query("SELECT p FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND (LOWER(p.name) LIKE LOWER(CONCAT('%', :search, '%')) OR LOWER(p.sku) LIKE LOWER(CONCAT('%', :search, '%')))")
    Page<Product> searchActiveProducts(@Param("businessId") Long businessId, @Param("search") String search, Pageable pageable);
    
    /**
     * Shares its name with the list searchProducts above but lowercases both sides, so matching
     * ignores case whatever the collation. Inactive products are still included.
     */
    @Query("SELECT p FROM Product p WHERE p.businessId = :businessId AND (LOWER(p.name) LIKE LOWER(CONCAT('%', :search, '%')) OR LOWER(p.sku) LIKE LOWER(CONCAT('%', :search, '%')))")
    Page<Product> searchProducts(@Param("businessId") Long businessId, @Param("search") String search, Pageable pageable);
    
    /**
     * The test p.isInactive = false leaves out null flags, unlike findActiveProducts.
     * countActiveInStockProducts applies the same filter, so its number matches this page's total.
     */
    @Query("SELECT p FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND p.enableStock = true")
    Page<Product> findActiveInStockProducts(@Param("businessId") Long businessId, Pageable pageable);
    
    @Query("SELECT p FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND p.type = :type")
    Page<Product> findActiveProductsByType(@Param("businessId") Long businessId, @Param("type") ProductType type, Pageable pageable);
    
    // Count methods for pagination info
    @Query("SELECT COUNT(p) FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND (LOWER(p.name) LIKE LOWER(CONCAT('%', :search, '%')) OR LOWER(p.sku) LIKE LOWER(CONCAT('%', :search, '%')))")
    long countActiveProductsBySearch(@Param("businessId") Long businessId, @Param("search") String search);
    
    @Query("SELECT COUNT(p) FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND p.enableStock = true")
    long countActiveInStockProducts(@Param("businessId") Long businessId);
    
    @Query("SELECT COUNT(p) FROM Product p WHERE p.businessId = :businessId AND p.isInactive = false AND p.type = :type")
    long countActiveProductsByType(@Param("businessId") Long businessId, @Param("type") ProductType type);
    
    // Sync methods
    List<Product> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime updatedAt);
    
    /**
     * Compares the name with plain equality, unlike existsByNameIgnoreCaseAndBusinessId. Duplicate
     * names within a business make this throw instead of returning one row.
     */
    Optional<Product> findByBusinessIdAndName(Long businessId, String name);
    
    Optional<Product> findByBusinessIdAndSkuIgnoreCase(Long businessId, String sku);
    
    /**
     * An empty list yields an empty result. Ids with no row are left out, and the result order is
     * not tied to the order of ids.
     */
    List<Product> findByIdIn(List<Long> ids);
    
    /**
     * Both this count and the category count below include inactive products, since neither
     * filters on isInactive.
     */
    long countByBusinessIdAndBrandId(Long businessId, Long brandId);
    
    long countByBusinessIdAndCategoryId(Long businessId, Long categoryId);
}
