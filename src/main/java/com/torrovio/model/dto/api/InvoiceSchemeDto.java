/*
 * Carries an invoice numbering scheme between snake_case JSON and the InvoiceScheme entity.
 * toEntity copies the DTO's fields onto an entity, and fromEntity builds a DTO from one. The
 * scheme type travels as the enum constant's name, so fromEntity writes it with name() and
 * toEntity reads it back with valueOf().
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.InvoiceScheme;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for InvoiceScheme entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InvoiceSchemeDto {
    
    private Long id;
    
    @JsonProperty("business_id")
    private Long businessId;
    
    private String name;
    
    @JsonProperty("scheme_type")
    private String schemeType;
    
    private String prefix;
    
    @JsonProperty("start_number")
    private Integer startNumber;
    
    @JsonProperty("invoice_count")
    private Integer invoiceCount;
    
    @JsonProperty("total_digits")
    private Integer totalDigits;
    
    @JsonProperty("is_default")
    private Boolean isDefault;
    
    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    @JsonProperty("local_app_version")
    private String localAppVersion;
    
    /**
     * Convert DTO to InvoiceScheme entity
     */
    public InvoiceScheme toEntity(InvoiceScheme entity) {
        // A non-null entity is updated in place and returned; null gives a fresh one. Every field
        // except scheme type is overwritten, including id and timestamps, so a null DTO field
        // clears the entity's value.
        if (entity == null) {
            entity = new InvoiceScheme();
        }
        entity.setId(this.id);
        entity.setBusinessId(this.businessId);
        entity.setName(this.name);
        // A null schemeType keeps the entity's current type. Otherwise valueOf needs an exact,
        // case-sensitive constant name and throws IllegalArgumentException for anything else.
        if (this.schemeType != null) {
            entity.setSchemeType(InvoiceScheme.SchemeType.valueOf(this.schemeType));
        }
        entity.setPrefix(this.prefix);
        entity.setStartNumber(this.startNumber);
        entity.setInvoiceCount(this.invoiceCount);
        entity.setTotalDigits(this.totalDigits);
        entity.setIsDefault(this.isDefault);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        entity.setLocalAppVersion(this.localAppVersion);
        return entity;
    }
    
    /**
     * Convert InvoiceScheme entity to DTO
     */
    public static InvoiceSchemeDto fromEntity(InvoiceScheme entity) {
        // A null entity gives null rather than an empty DTO, so callers must check the result.
        if (entity == null) {
            return null;
        }
        // A null scheme type stays null instead of failing on name().
        return InvoiceSchemeDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .name(entity.getName())
                .schemeType(entity.getSchemeType() != null ? entity.getSchemeType().name() : null)
                .prefix(entity.getPrefix())
                .startNumber(entity.getStartNumber())
                .invoiceCount(entity.getInvoiceCount())
                .totalDigits(entity.getTotalDigits())
                .isDefault(entity.getIsDefault())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .localAppVersion(entity.getLocalAppVersion())
                .build();
    }
}
