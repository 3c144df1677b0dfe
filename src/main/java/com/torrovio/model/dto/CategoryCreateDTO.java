/*
 * Carries the input for creating a category, with Lombok supplying accessors, constructors and a
 * builder; validation rejects a blank name and, as a side effect, fills in and normalizes the
 * short code.
 */
package com.torrovio.model.dto;

import com.torrovio.util.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CategoryCreateDTO {


    private String name;
    private String shortCode;
    private Long parentId;
    private String description;
    private String categoryType;
    private Long businessId;
    private Long createdBy;

    public boolean isValid() {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        // Fall back to the name when no short code was given, then normalize it
        if (StringUtils.isNullOrEmpty(shortCode)) {
            shortCode = name;
        }
        // Only plain spaces become hyphens and nothing is trimmed, so a name of " Tea " with no
        // short code gives "-tea-", while "Hot Drinks" gives "hot-drinks".
        shortCode = shortCode.replace(" ", "-").toLowerCase();
        return true;
    }
}
