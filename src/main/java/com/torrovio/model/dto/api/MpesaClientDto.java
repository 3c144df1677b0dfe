/*
 * Carries an Mpesa client record between the MpesaClient entity and a JSON form that uses
 * snake_case names for multi-word fields. fromEntity copies each entity field into a new DTO and
 * turns the type enum into its constant name, while toEntity writes the fields back onto a given
 * or new entity and parses that name back into the enum. The remaining methods derive a status,
 * type checks and a one-line label from the fields without changing them.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.MpesaClient;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO class for MPESA client data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MpesaClientDto {

    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("location_id")
    private Long locationId;

    private String type; // Entspricht MpesaClientType.name()

    private String username;
    private String name;

    @JsonProperty("consumer_key")
    private String consumerKey;
    @JsonProperty("consumer_secret")
    private String consumerSecret;
    @JsonProperty("pass_key")
    private String passKey;

    private String shortcode;

    @JsonProperty("head_office")
    private String headOffice;

    private Boolean active;
    private Boolean passed;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;
    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Convert from Entity to DTO.
     */
    public static MpesaClientDto fromEntity(MpesaClient entity) {
        // A null entity maps to null, so callers of fromEntity must handle a null DTO.
        if (entity == null) return null;
        return MpesaClientDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .locationId(entity.getLocationId())
                .type(entity.getType() != null ? entity.getType().name() : null)
                .username(entity.getUsername())
                .name(entity.getName())
                .consumerKey(entity.getConsumerKey())
                .consumerSecret(entity.getConsumerSecret())
                .passKey(entity.getPassKey())
                .shortcode(entity.getShortcode())
                .headOffice(entity.getHeadOffice())
                .active(entity.getActive())
                .passed(entity.getPassed())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Convert DTO back to Entity; creates a new entity when none is given.
     */
    public MpesaClient toEntity(MpesaClient entity) {
        if (entity == null) {
            entity = new MpesaClient();
        }

        // Every field except type is overwritten, including id and the timestamps, so null values
        // in the DTO clear whatever the passed entity held.
        entity.setId(this.id);
        entity.setBusinessId(this.businessId);
        entity.setLocationId(this.locationId);
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // whereas isTill and isPaybill ignore case, so a type of "till" passes isTill but fails
        // here. A null type leaves the entity's existing type unchanged.
        if (this.type != null) {
            entity.setType(MpesaClient.MpesaClientType.valueOf(this.type));
        }
        entity.setUsername(this.username);
        entity.setName(this.name);
        entity.setConsumerKey(this.consumerKey);
        entity.setConsumerSecret(this.consumerSecret);
        entity.setPassKey(this.passKey);
        entity.setShortcode(this.shortcode);
        entity.setHeadOffice(this.headOffice);
        entity.setActive(this.active);
        entity.setPassed(this.passed);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);

        return entity;
    }

    /**
     * Prüft ob der Client aktiv und bestanden ist
     */
    public boolean isActiveAndPassed() {
        // Boolean.TRUE.equals treats null as false, so a client whose active or passed flag is
        // unset counts as not active.
        return Boolean.TRUE.equals(active) && Boolean.TRUE.equals(passed);
    }

    /**
     * Prüft ob es sich um einen Till-Client handelt
     */
    public boolean isTill() {
        return "TILL".equalsIgnoreCase(type);
    }

    /**
     * Prüft ob es sich um einen Paybill-Client handelt
     */
    public boolean isPaybill() {
        return "PAYBILL".equalsIgnoreCase(type);
    }

    /**
     * Gibt den Anzeigenamen zurück (Name oder Username als Fallback)
     */
    public String getDisplayName() {
        // A name that is empty or only spaces, such as "  ", falls back to username, which may
        // itself be null.
        return (name != null && !name.trim().isEmpty()) ? name : username;
    }

    /**
     * Erstellt eine lesbare Zusammenfassung
     */
    public String getSummary() {
        // Null fields are appended as the text "null". For example, name "Shop", username "shop1",
        // type "TILL", shortcode "123" and both flags true give "Shop (shop1) - TILL - 123
        // [ACTIVE]".
        StringBuilder summary = new StringBuilder();
        summary.append(getDisplayName());
        summary.append(" (").append(username).append(")");
        summary.append(" - ").append(type);
        summary.append(" - ").append(shortcode);
        summary.append(" [").append(isActiveAndPassed() ? "ACTIVE" : "INACTIVE").append("]");
        return summary.toString();
    }
}
