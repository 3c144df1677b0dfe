/*
 * Holds the TransactionDto list that Jackson reads from and writes to the JSON key "data"; Lombok
 * generates the accessors, builder and both constructors.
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
 * Wrapper for transaction response
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TransactionResponseWrapper {
  @JsonProperty("data")
  List<TransactionDto> transactions;
}
