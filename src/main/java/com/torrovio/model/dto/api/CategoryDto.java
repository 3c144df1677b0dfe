/*
 * Converts category records between the JSON shape used by the category API and the Category
 * entity. Jackson maps the snake_case keys through JsonProperty, and JsonInclude drops null fields
 * from serialized output. fromEntity builds a DTO from an entity, and toEntity writes DTO values
 * onto a given or new entity. Neither conversion fills subCategories, level, hasSubcategories or
 * productCount, so unless set directly they stay null and are omitted from the JSON.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Category;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Data Transfer Object for Category API responses
 * Maps to the JSON structure from the category API
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CategoryDto {

    private Long id;
    private String name;
    
    @JsonProperty("short_code")
    private String shortCode;
    
    @JsonProperty("parent_id")
    private Long parentId;
    
    private String description;
    private String slug;
    
    /**
     * Each child is a full CategoryDto, so the tree can nest to any depth.
     */
    @JsonProperty("sub_categories")
    private List<CategoryDto> subCategories;
    
    @JsonProperty("category_type")
    private String categoryType;
    
    @JsonProperty("business_id")
    private Long businessId;
    
    @JsonProperty("created_by")
    private Long createdBy;
    
    @JsonProperty("woocommerce_cat_id")
    private Long woocommerceCatId;
    
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    // Additional fields for hierarchical operations
    private Integer level;
    
    /**
     * In fromEntity this is the only hierarchy field filled, taken from the entity's
     * isRootCategory result.
     */
    @JsonProperty("is_root")
    private Boolean isRoot;
    
    @JsonProperty("has_subcategories")
    private Boolean hasSubcategories;
    
    @JsonProperty("product_count")
    private Integer productCount;

    /**
     * Convert from Category entity to CategoryDto
     */
    public static CategoryDto fromEntity(com.torrovio.model.Category category) {
        // A null entity gives a null DTO rather than an empty one.
        if (category == null) {
            return null;
        }
        
        // The list and count fields are not set here and stay null, so they are left out when this
        // DTO is serialized.
        return CategoryDto.builder()
                .id(category.getId())
                .name(category.getName())
                .shortCode(category.getShortCode())
                .parentId(category.getParentId())
                .description(category.getDescription())
                .slug(category.getSlug())
                .categoryType(category.getCategoryType())
                .businessId(category.getBusinessId())
                .createdBy(category.getCreatedBy())
                .woocommerceCatId(category.getWoocommerceCatId())
                .createdAt(category.getCreatedAt())
                .updatedAt(category.getUpdatedAt())
                .deletedAt(category.getDeletedAt())
                .isRoot(category.isRootCategory())
                .build();
    }
    
    /**
     * Convert to Category entity
     * @param existing Existing Category entity to update
     * @return Updated Category entity
     */
    public com.torrovio.model.Category toEntity(com.torrovio.model.Category existing) {
        // With no entity to update, a new one is created and every mapped field comes only from
        // this DTO.
        if (existing == null) {
            existing = new com.torrovio.model.Category();
        }
        
        // Every mapped field is overwritten, including with null, so a DTO with only a name set
        // clears the id, slug and timestamps on the existing entity.
        existing.setId(this.id);
        existing.setName(this.name);
        existing.setShortCode(this.shortCode);
        // A missing parent id is stored as 0
        existing.setParentId(this.parentId != null ? this.parentId.longValue() : 0L);
        existing.setDescription(this.description);
        existing.setSlug(this.slug);
        existing.setCategoryType(this.categoryType);
        existing.setBusinessId(this.businessId);
        existing.setCreatedBy(this.createdBy);
        existing.setWoocommerceCatId(this.woocommerceCatId);
        existing.setCreatedAt(this.createdAt);
        existing.setUpdatedAt(this.updatedAt);
        existing.setDeletedAt(this.deletedAt);
        
        // The same instance that was passed in is returned, so callers holding it already see the
        // changes.
        return existing;
    }
}
