package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Category Entity
 * Represents a category, scoped to a business, with optional parent-child hierarchy
 *
 * Features:
 * - Business id per category
 * - Hierarchical structure with parent-child relationships
 * - Multiple category types (product, service, asset, expense, income)
 * - Slug generation from the name
 * - Short codes for quick identification
 * - Soft delete functionality
 * - Audit trail (created_at, updated_at)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "categories", indexes = {
    @Index(name = "categories_business_id_foreign", columnList = "business_id"),
    @Index(name = "categories_created_by_foreign", columnList = "created_by"),
    @Index(name = "categories_parent_id_index", columnList = "parent_id")
})
public class Category {

    // The builder leaves the id null so that onCreate can assign it. Ids come from IdGenerator,
    // not from the database.
    @Id
    @Column(name = "id")
    @Builder.Default
    private Long id = null;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "short_code", length = 191)
    private String shortCode;

    @Column(name = "parent_id", nullable = false)
    @Builder.Default
    private Long parentId = 0L;

    @Column(name = "created_by", nullable = false)
    private Long createdBy;

    @Column(name = "category_type", length = 191)
    private String categoryType;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "slug", length = 191)
    private String slug;

    @Column(name = "woocommerce_cat_id")
    private Long woocommerceCatId;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Category type constants
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_EXPENSE = "expense";
    public static final String TYPE_INCOME = "income";

    // Relationships
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by", insertable = false, updatable = false,
                foreignKey = @ForeignKey(name = "categories_created_by_foreign"))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private User createdByUser;

    @OneToMany(mappedBy = "parentId", fetch = FetchType.LAZY)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<Category> subCategories;

    @OneToMany(mappedBy = "categoryId", fetch = FetchType.LAZY)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<Product> products;

    /**
     * Set default values before persisting
     */
    @PrePersist
    protected void onCreate() {
        // A caller-set id is kept. Only a null id draws the next value from IdGenerator.
        if (id == null) {
            id = IdGenerator.getNextCategoryId();
        }
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
        // An explicit slug is kept as given. A missing or blank one is derived from the name
        // before the insert.
        if (slug == null || slug.trim().isEmpty()) {
            slug = generateSlug(name);
        }
        if (categoryType == null || categoryType.trim().isEmpty()) {
            categoryType = TYPE_PRODUCT;
        }
        // Debug logging
        System.out.println("Category onCreate: id=" + id + ", name=" + name + ", slug=" + slug);
    }

    /**
     * Update slug before updating
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
        // The slug is rebuilt whenever the name differs from the slug with its hyphens turned into
        // spaces. The comparison is case-sensitive. Name "shoes" with slug "shoes" is kept. Name
        // "Shoes" never matches "shoes", so a name with capitals or stripped characters has its
        // slug regenerated on every update. A hand-set slug that does not match the name is
        // replaced.
        if (slug == null || slug.trim().isEmpty() || (name != null && !name.equals(slug.replaceAll("-", " ")))) {
            slug = generateSlug(name);
        }
    }

    /**
     * Soft delete functionality
     */
    public void softDelete() {
        this.deletedAt = LocalDateTime.now();
    }

    /**
     * Check if category is deleted
     */
    public boolean isDeleted() {
        return this.deletedAt != null;
    }

    /**
     * Check if category is active
     */
    public boolean isActive() {
        return deletedAt == null;
    }

    /**
     * Check if category is root category (no parent)
     */
    public boolean isRootCategory() {
        // Null and 0 both mean root. A negative parentId counts as neither root nor sub-category.
        return parentId == null || parentId == 0;
    }

    /**
     * Check if category is sub-category (has parent)
     */
    public boolean isSubCategory() {
        return parentId != null && parentId > 0;
    }

    /**
     * Check if category has sub-categories
     */
    public boolean hasSubCategories() {
        return subCategories != null && !subCategories.isEmpty();
    }

    /**
     * Check if category has products
     */
    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }

    /**
     * Get category display name with short code
     */
    public String getDisplayName() {
        // A blank short code falls back to the bare name. Name "Shoes" with code "SH" gives "Shoes
        // (SH)".
        if (shortCode != null && !shortCode.trim().isEmpty()) {
            return name + " (" + shortCode + ")";
        }
        return name;
    }

    /**
     * Generate slug from name
     */
    private String generateSlug(String name) {
        // Null or blank names give an empty slug, not the timestamp fallback below.
        if (name == null || name.trim().isEmpty()) {
            return "";
        }

        // Convert to lowercase and replace spaces with hyphens
        String slug = name.toLowerCase()
                .replaceAll("\\s+", "-") // Replace spaces with hyphens
                .replaceAll("[^a-z0-9-]", "") // Remove special characters
                .replaceAll("-+", "-") // Replace multiple hyphens with single
                .trim();

        // Fall back to a timestamp-based slug when nothing is left
        if (slug.isEmpty()) {
            // Reached when every character is stripped, e.g. "!!!". The slug then depends on the
            // clock.
            slug = "category-" + System.currentTimeMillis();
        }

        return slug;
    }

    /**
     * Validate category data
     */
    public boolean isValid() {
        // Only name, businessId and createdBy are checked. Ids must be positive, and parentId is
        // not checked.
        return name != null && !name.trim().isEmpty() &&
               businessId != null && businessId > 0 &&
               createdBy != null && createdBy > 0;
    }

    /**
     * Get category tree display (for hierarchical display)
     */
    public String getTreeDisplay() {
        StringBuilder display = new StringBuilder();

        // Indentation by level; the level is always 0 here
        int level = 0;
        for (int i = 0; i < level; i++) {
            display.append("  ");
        }

        if (level > 0) {
            display.append("└─ ");
        }

        // With level 0 the result is just the name plus an optional code, e.g. "Shoes [SH]".
        display.append(name);

        if (shortCode != null && !shortCode.trim().isEmpty()) {
            display.append(" [").append(shortCode).append("]");
        }

        return display.toString();
    }
}
