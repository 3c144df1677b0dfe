/*
 * Holds the UnitDto list that Jackson binds to the JSON key "data"; Lombok supplies the accessors,
 * builder and both constructors.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Wrapper for unit response
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class UnitResponseDto {
  @JsonProperty("data")
  List<UnitDto> units;
}
