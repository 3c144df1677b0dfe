/*
 * Checks that the business mapping between server JSON, BusinessDetailDto and the Business entity
 * loses nothing. The stub's sample business is read with the app's ObjectMapper, turned into an
 * entity and back into JSON, then compared key by key. A second test applies a sparse DTO to a
 * stored entity and checks that id and creation time survive.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.model.Business;
import com.torrovio.pos.config.JacksonConfig;
import com.torrovio.stubs.BackOfficeStub;

import java.time.LocalDateTime;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BusinessDetailDtoTest {

    /** The server's business JSON survives toEntity and fromEntity: enums, JSON settings, modules, dates and flags. */
    @Test
    void businessSurvivesEntityRoundTrip() throws Exception {
        ObjectMapper mapper = new JacksonConfig().objectMapper();
        JsonNode json = mapper.readTree(BackOfficeStub.DEFAULT_DATA.toFile()).get("business");
        // toEntity(null) builds a new entity, whereas the second test passes an existing one to
        // update.
        Business entity = mapper.treeToValue(json, BusinessDetailDto.class).toEntity(null);
        assertEquals(Business.AccountingMethod.fifo, entity.getAccountingMethod());
        JsonNode back = mapper.valueToTree(BusinessDetailDto.fromEntity(entity));
        // The related objects named here, and arrays of objects, are left out of the comparison.
        Set<String> related = Set.of("subscription_data", "currency", "owner", "country", "barcodes");
        json.fields().forEachRemaining(e -> {
            JsonNode a = e.getValue(), b = back.get(e.getKey());
            if (!related.contains(e.getKey()) && !a.path(0).isObject()) {
                // Numbers are compared by value, so 1 and 1.00 pass; every other node must be
                // equal JSON. The key is the failure message.
                assertTrue(a.isNumber() ? a.decimalValue().compareTo(b.decimalValue()) == 0 : a.equals(b), e.getKey());
            }
        });
    }

    /** A DTO without id or creation time applied to a stored business keeps the business's own. */
    @Test
    void partialDtoKeepsIdAndCreationTime() {
        LocalDateTime created = LocalDateTime.of(2025, 1, 6, 8, 0);
        Business stored = Business.builder().id(1L).createdAt(created).build();
        BusinessDetailDto.builder().name("Duka").build().toEntity(stored);
        assertEquals(1L, stored.getId());
        assertEquals(created, stored.getCreatedAt());
    }
}
