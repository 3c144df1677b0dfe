/*
 * Carries product data between the API's snake_case JSON and the Product entity. fromEntity copies
 * the scalar columns, and fromEntityWithDetails adds nested variations, category, brand and
 * product variations on top of that result. toEntity writes the scalar fields onto a given or new
 * entity. The helper methods derive flags from the type and boolean fields, treating null as
 * false.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Product;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Product data transfer object for API responses and requests
 * Contains all product fields with business logic and entity conversion methods
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProductDto {
    
    private Long id;
    private String name;
    
    @JsonProperty("business_id")
    private Long businessId;
    
    // Product categorization
    private Product.ProductType type;
    
    @JsonProperty("unit_id")
    private Long unitId;
    
    /**
     * Kept as one raw String. fromEntity never fills it, so it is only set when a request body
     * supplies it.
     */
    @JsonProperty("sub_unit_ids")
    private String subUnitIds;
    
    @JsonProperty("brand_id")
    private Long brandId;
    
    @JsonProperty("category_id")
    private Long categoryId;
    
    @JsonProperty("sub_category_id")
    private Long subCategoryId;
    
    // Tax information
    @JsonProperty("tax")
    private Long taxId;
    
    @JsonProperty("tax_type")
    private Product.TaxType taxType;
    
    // Stock management
    @JsonProperty("enable_stock")
    private Boolean enableStock;
    
    @JsonProperty("alert_quantity")
    private BigDecimal alertQuantity;
    
    // Product identification
    private String sku;
    
    @JsonProperty("barcode_type")
    private Product.BarcodeType barcodeType;
    
    // Expiry management
    @JsonProperty("expiry_period")
    private BigDecimal expiryPeriod;
    
    @JsonProperty("expiry_period_type")
    private Product.ExpiryPeriodType expiryPeriodType;
    
    // Advanced tracking
    @JsonProperty("enable_sr_no")
    private Boolean enableSrNo;
    
    private String weight;
    
    // Custom fields
    @JsonProperty("product_custom_field1")
    private String productCustomField1;
    
    @JsonProperty("product_custom_field2")
    private String productCustomField2;
    
    @JsonProperty("product_custom_field3")
    private String productCustomField3;
    
    @JsonProperty("product_custom_field4")
    private String productCustomField4;
    
    // Media and content
    private String image;
    
    /**
     * Neither conversion method sets this field. It is only filled from JSON or a setter, and
     * getFullImageUrl prefers it over image.
     */
    @JsonProperty("image_url")
    private String imageUrl;
    
    @JsonProperty("woocommerce_media_id")
    private Integer woocommerceMediaId;
    
    @JsonProperty("product_description")
    private String productDescription;
    
    // Configuration
    @JsonProperty("created_by")
    private Long createdBy;
    
    @JsonProperty("warranty_id")
    private Long warrantyId;
    
    @JsonProperty("is_inactive")
    private Boolean isInactive;
    
    @JsonProperty("not_for_selling")
    private Boolean notForSelling;
    
    // WooCommerce integration
    @JsonProperty("woocommerce_product_id")
    private Long woocommerceProductId;
    
    @JsonProperty("woocommerce_disable_sync")
    private Boolean woocommerceDisableSync;
    
    // Timestamps
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    
    /**
     * fromEntity fills both timestamps from the entity, but toEntity never writes them back, so an
     * entity passed to toEntity keeps its own values.
     */
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    // Related data - optional
    private List<VariationDto> variations;
    
    @JsonProperty("product_variations")
    private List<ProductVariationDto> productVariations;
    
    @JsonProperty("category")
    private CategoryDto category;
    
    @JsonProperty("brand")
    private BrandDto brand;
    
    /**
     * A list of ProductDto nested in ProductDto. None of the conversion methods here fill it, or
     * taxRate below, so both stay null unless set directly or read from JSON.
     */
    @JsonProperty("modifier_sets")
    private List<ProductDto> modifierSets;
    
    @JsonProperty("tax_rate")
    private TaxRateDto taxRate;
    
    // Convert entity to DTO
    public static ProductDto fromEntity(Product entity) {
        // A null entity maps to null rather than to an empty DTO.
        if (entity == null) return null;
        
        // Only scalar columns are copied. subUnitIds, imageUrl and every relation field
        // (variations, productVariations, category, brand, modifierSets, taxRate) are left null.
        return ProductDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .businessId(entity.getBusinessId())
                .type(entity.getType())
                .unitId(entity.getUnitId())
                .brandId(entity.getBrandId())
                .categoryId(entity.getCategoryId())
                .subCategoryId(entity.getSubCategoryId())
                .taxId(entity.getTaxId())
                .taxType(entity.getTaxType())
                .enableStock(entity.getEnableStock())
                .alertQuantity(entity.getAlertQuantity())
                .sku(entity.getSku())
                .barcodeType(entity.getBarcodeType())
                .expiryPeriod(entity.getExpiryPeriod())
                .expiryPeriodType(entity.getExpiryPeriodType())
                .enableSrNo(entity.getEnableSrNo())
                .weight(entity.getWeight())
                .productCustomField1(entity.getProductCustomField1())
                .productCustomField2(entity.getProductCustomField2())
                .productCustomField3(entity.getProductCustomField3())
                .productCustomField4(entity.getProductCustomField4())
                .image(entity.getImage())
                .woocommerceMediaId(entity.getWoocommerceMediaId())
                .productDescription(entity.getProductDescription())
                .createdBy(entity.getCreatedBy())
                .warrantyId(entity.getWarrantyId())
                .isInactive(entity.getIsInactive())
                .notForSelling(entity.getNotForSelling())
                .woocommerceProductId(entity.getWoocommerceProductId())
                .woocommerceDisableSync(entity.getWoocommerceDisableSync())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }
    
    // Convert entity to detailed DTO with relations
    public static ProductDto fromEntityWithDetails(Product entity) {
        // The null check on the result also covers a null entity, which returns here before any
        // getter on the entity is called.
        ProductDto dto = fromEntity(entity);
        if (dto == null) return null;
        
        // A null list and an empty list both leave variations null, so hasVariations returns false
        // in either case.
        if (entity.getVariations() != null && !entity.getVariations().isEmpty()) {
            dto.setVariations(entity.getVariations().stream()
                    .map(VariationDto::fromEntity)
                    .collect(Collectors.toList()));
        }
        
        // Each relation is converted only when present, so a product with no brand or category
        // gets null for that field, not an empty DTO.
        if (entity.getCategory() != null) {
            dto.setCategory(CategoryDto.fromEntity(entity.getCategory()));
        }
        
        if (entity.getBrand() != null) {
            dto.setBrand(BrandDto.fromEntity(entity.getBrand()));
        }
        
        if (entity.getProductVariations() != null && !entity.getProductVariations().isEmpty()) {
            dto.setProductVariations(entity.getProductVariations().stream()
                    .map(ProductVariationDto::fromEntity)
                    .collect(Collectors.toList()));
        }
        
        return dto;
    }
    
    // Convert DTO to entity
    public Product toEntity(Product entity) {
        // With null, a new Product is built. Otherwise the given entity is changed in place and
        // also returned, so a loaded entity can be passed in to apply an update.
        if (entity == null) {
            entity = new Product();
        }
        
        // Every setter here runs unconditionally. Null DTO fields therefore overwrite existing
        // values: a DTO with a null name clears the entity's name, and a null id clears its id.
        // This is a full overwrite, not a partial merge.
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setBusinessId(this.businessId);
        entity.setType(this.type);
        entity.setUnitId(this.unitId);
        
        // sub_unit_ids is not copied to the entity
        if (this.subUnitIds != null) {
        }
        
        entity.setBrandId(this.brandId);
        entity.setCategoryId(this.categoryId);
        entity.setSubCategoryId(this.subCategoryId);
        entity.setTaxId(this.taxId);
        entity.setTaxType(this.taxType);
        entity.setEnableStock(this.enableStock);
        entity.setAlertQuantity(this.alertQuantity);
        entity.setSku(this.sku);
        entity.setBarcodeType(this.barcodeType);
        entity.setExpiryPeriod(this.expiryPeriod);
        entity.setExpiryPeriodType(this.expiryPeriodType);
        entity.setEnableSrNo(this.enableSrNo);
        entity.setWeight(this.weight);
        entity.setProductCustomField1(this.productCustomField1);
        entity.setProductCustomField2(this.productCustomField2);
        entity.setProductCustomField3(this.productCustomField3);
        entity.setProductCustomField4(this.productCustomField4);
        entity.setImage(this.image);
        entity.setWoocommerceMediaId(this.woocommerceMediaId);
        entity.setProductDescription(this.productDescription);
        entity.setCreatedBy(this.createdBy);
        entity.setWarrantyId(this.warrantyId);
        entity.setIsInactive(this.isInactive);
        entity.setNotForSelling(this.notForSelling);
        entity.setWoocommerceProductId(this.woocommerceProductId);
        entity.setWoocommerceDisableSync(this.woocommerceDisableSync);
        
        // Fields the DTO lacks or skips (timestamps, relation collections, subUnitIds, imageUrl)
        // keep whatever values the entity already had.
        return entity;
    }
    
    // Helper methods
    public boolean isVariableProduct() {
        // Comparing the constant to the field keeps this null-safe. When type is null, all three
        // type checks return false.
        return Product.ProductType.variable.equals(this.type);
    }
    
    public boolean isSingleProduct() {
        return Product.ProductType.single.equals(this.type);
    }
    
    public boolean isComboProduct() {
        return Product.ProductType.combo.equals(this.type);
    }
    
    public boolean isActive() {
        // Only an explicit TRUE marks the product inactive. For example, isInactive null gives
        // !false, which is true (active), while TRUE gives false.
        return !Boolean.TRUE.equals(this.isInactive);
    }
    
    /**
     * Same rule as isActive: a null notForSelling means the product is for selling.
     */
    public boolean isForSelling() {
        return !Boolean.TRUE.equals(this.notForSelling);
    }
    
    /**
     * Only the variations list is checked. A product whose productVariations list is filled but
     * whose variations list is null still returns false.
     */
    public boolean hasVariations() {
        return this.variations != null && !this.variations.isEmpty();
    }
    
    public String getFullImageUrl() {
        // imageUrl wins whenever it is non-null, even if empty. Otherwise the raw image value is
        // returned unchanged, and the result is null when both are null.
        return this.imageUrl != null ? this.imageUrl : this.image;
    }
}
