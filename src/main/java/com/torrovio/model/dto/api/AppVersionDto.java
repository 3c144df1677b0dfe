/*
 * Holds one app release record read from or written to JSON, with snake_case keys mapped to Java
 * fields through JsonProperty and accessors generated by Lombok.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AppVersionDto {
    private double version;

    @JsonProperty("download_url")
    private String downloadUrl;

    @JsonProperty("release_notes")
    private String releaseNotes;

    @JsonProperty("version_name")
    private String versionName;
    private String flavor;

    @JsonProperty("file_size")
    private String fileSize;
    private String type;

    /**
     * Lombok generates isActive() for this boolean, and the annotation keeps the JSON key
     * "is_active".
     */
    @JsonProperty("is_active")
    private boolean isActive;

    @JsonProperty("min_version_required")
    private double minVersionRequired;

    @JsonProperty("force_update")
    private boolean forceUpdate;
}
