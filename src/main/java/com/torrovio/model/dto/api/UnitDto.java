/*
 * Carries a unit of measure between the Unit entity and snake_case JSON. A unit with a baseUnitId
 * is a sub-unit whose quantities scale to its base unit by baseUnitMultiplier. fromEntity and
 * toEntity copy the flat fields, and neither sets baseUnit or subUnits.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Unit;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Unit DTO for API responses
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class UnitDto {
  Long id;

  @JsonProperty("business_id")
  Long businessId;

  @JsonProperty("actual_name")
  String actualName;

  @JsonProperty("short_name")
  String shortName;

  @JsonProperty("allow_decimal")
  Boolean allowDecimal;

  @JsonProperty("base_unit_id")
  Long baseUnitId;

  @JsonProperty("base_unit_multiplier")
  BigDecimal baseUnitMultiplier;

  @JsonProperty("created_by")
  Long createdById;

  @JsonProperty("deleted_at")
  LocalDateTime deletedAt;

  @JsonProperty("created_at")
  LocalDateTime createdAt;

  @JsonProperty("updated_at")
  LocalDateTime updatedAt;

  @JsonProperty("base_unit")
  UnitDto baseUnit;

  @JsonProperty("sub_units")
  List<UnitDto> subUnits;

  /**
   * Get display name with short name
   */
  public String getDisplayName() {
    // String concatenation prints null fields as "null", so actualName "Kilogram" with a null
    // shortName gives "Kilogram (null)".
    return actualName + " (" + shortName + ")";
  }

  /**
   * Convert quantity to base unit
   */
  public BigDecimal convertToBaseUnit(BigDecimal quantity) {
    // A null or zero multiplier leaves the quantity unchanged. compareTo also treats 0.00 as zero,
    // which equals() would not. For example, 3 with multiplier 12 gives 36.
    if (baseUnitMultiplier == null || baseUnitMultiplier.compareTo(BigDecimal.ZERO) == 0) {
      return quantity;
    }
    return quantity.multiply(baseUnitMultiplier);
  }

  /**
   * Convert quantity from base unit
   */
  public BigDecimal convertFromBaseUnit(BigDecimal quantity) {
    if (baseUnitMultiplier == null || baseUnitMultiplier.compareTo(BigDecimal.ZERO) == 0) {
      return quantity;
    }
    // The guard above prevents division by zero. Four decimal places with HALF_UP avoid an
    // ArithmeticException on results that do not terminate, so 10 with multiplier 3 gives 3.3333.
    return quantity.divide(baseUnitMultiplier, 4, java.math.RoundingMode.HALF_UP);
  }

  /**
   * Convert from entity to DTO
   */
  public static UnitDto fromEntity(Unit entity) {
    if (entity == null) return null;

    // Only scalar fields are copied, so baseUnit and subUnits are null in the result.
    return UnitDto.builder()
        .id(entity.getId())
        .businessId(entity.getBusinessId())
        .actualName(entity.getActualName())
        .shortName(entity.getShortName())
        .allowDecimal(entity.getAllowDecimal())
        .baseUnitId(entity.getBaseUnitId())
        .baseUnitMultiplier(entity.getBaseUnitMultiplier())
        .createdById(entity.getCreatedById())
        .deletedAt(entity.getDeletedAt())
        .createdAt(entity.getCreatedAt())
        .updatedAt(entity.getUpdatedAt())
        .build();
  }

  /**
   * Convert from DTO to entity
   */
  public Unit toEntity(Unit entity) {
    // A null argument gets a fresh Unit; otherwise the given entity is changed in place and
    // returned.
    if (entity == null) {
      entity = new Unit();
    }

    // The timestamps are not copied, so an existing entity keeps its own deletedAt, createdAt and
    // updatedAt.
    entity.setId(this.id);
    entity.setBusinessId(this.businessId);
    entity.setActualName(this.actualName);
    entity.setShortName(this.shortName);
    // A null allowDecimal is stored as false.
    entity.setAllowDecimal(this.allowDecimal != null ? this.allowDecimal : false);
    entity.setBaseUnitId(this.baseUnitId);
    entity.setCreatedById(this.createdById);
    entity.setBaseUnitMultiplier(this.baseUnitMultiplier);
    entity.setBaseUnitId(this.baseUnitId);

    return entity;
  }

  /**
   * Check if unit is deleted
   */
  public boolean isDeleted() {
    return deletedAt != null;
  }

  /**
   * Check if unit is base unit
   */
  public boolean isBaseUnit() {
    // This method and isSubUnit are exact opposites, decided only by whether baseUnitId is null.
    return baseUnitId == null;
  }

  /**
   * Check if unit is sub unit
   */
  public boolean isSubUnit() {
    return baseUnitId != null;
  }
}
