package com.torrovio.api.dto.response;

import com.torrovio.model.dto.api.AppVersionDto;

import java.util.List;

/**
 * Wraps a list of AppVersionDto as the response payload.
 */
public class AppVersionResponse extends ApiResponse<List<AppVersionDto>> {
    public List<AppVersionDto> getAppVersions() {
        return getData();
    }

    /**
     * Shows only the count, or null when there is no data.
     */
    @Override
    public String toString() {
        return "AppVersionResponse{" +
                "appVersions=" + (getAppVersions() != null ? getAppVersions().size() : null) + "'" +
                '}';
    }
}
