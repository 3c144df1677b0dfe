/*
 * Result of a local data sync: a success flag, a message sent as msg, and per-kind lists of
 * SyncRecordDto. NON_NULL leaves unset lists out of the JSON, while the primitive success is
 * always written. Lombok supplies the builder and the constructors.
 */
package com.torrovio.api.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalDataSyncResponse {
    @JsonProperty("success")
    private boolean success;
    /**
     * The field is called message in Java but msg on the wire.
     */
    @JsonProperty("msg")
    private String message;
    private List<SyncRecordDto> brands;
    private List<SyncRecordDto> categories;
    private List<SyncRecordDto> contacts;
    private List<SyncRecordDto> terminals;
    private List<SyncRecordDto> restaurantTables;
    private List<SyncRecordDto> products;
    private List<SyncRecordDto> transactions;

    @Override
    public String toString() {
        return "LocalDataSyncResponse{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", brands=" + brands +
                ", categories=" + categories +
                ", contacts=" + contacts +
                ", terminals=" + terminals +
                ", restaurantTables=" + restaurantTables +
                ", products=" + products;
    }
}
