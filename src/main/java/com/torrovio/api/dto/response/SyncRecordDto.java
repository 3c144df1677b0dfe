/*
 * Pairs the id of a locally stored record with its remote id, plus an optional message. NON_NULL
 * drops any null field, so a record without a remote id omits the remote_id key.
 */
package com.torrovio.api.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncRecordDto {
    /**
     * Uses Long rather than long, so an absent id can stay null.
     */
    @JsonProperty("local_id")
    private Long localId;
    @JsonProperty("remote_id")
    private Long remoteId;
    private String message;

    @Override
    public String toString() {
        return "SyncRecordDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", message='" + message + '\'' +
                '}';
    }
}
