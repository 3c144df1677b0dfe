/*
 * Maps JSON booleans, numbers and text onto Boolean. Jackson asks createContextual for an instance
 * per target property, and the primitive flag that instance carries decides whether an empty or
 * null value becomes false or null.
 */
package com.torrovio.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.io.IOException;

/**
 * Reads booleans sent as true/false, 1/0 or the strings "true", "false", "1", "0" (any case).
 * JSON null and an empty string give null for Boolean and false for boolean.
 */
public class BooleanDeserializer extends JsonDeserializer<Boolean> implements ContextualDeserializer {

    /**
     * True when the target is a primitive boolean, which cannot hold null.
     */
    private final boolean primitive;

    public BooleanDeserializer() {
        this(false);
    }

    private BooleanDeserializer(boolean primitive) {
        this.primitive = primitive;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JavaType type = ctxt.getContextualType();
        boolean prim = type != null && type.isPrimitive();
        // The current instance is reused when its flag already matches the target type.
        return prim == primitive ? this : new BooleanDeserializer(prim);
    }

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken token = p.currentToken();
        if (token == JsonToken.VALUE_TRUE) {
            return Boolean.TRUE;
        }
        if (token == JsonToken.VALUE_FALSE) {
            return Boolean.FALSE;
        }
        if (token != null && token.isNumeric()) {
            // Any non-zero number is true: 2 and 0.5 give true, 0 and 0.0 give false.
            return p.getDoubleValue() != 0;
        }
        if (token == JsonToken.VALUE_STRING) {
            // Trimmed and lower-cased first, so " TRUE " matches the "true" case.
            String text = p.getText().trim().toLowerCase();
            switch (text) {
                case "true":
                case "1":
                    return Boolean.TRUE;
                case "false":
                case "0":
                    return Boolean.FALSE;
                case "":
                    return getNullValue(ctxt);
                default:
                    // Other text goes to Jackson's problem handling, which throws unless a
                    // registered handler supplies a value.
                    return (Boolean) ctxt.handleWeirdStringValue(Boolean.class, text,
                            "expected true, false, 1 or 0");
            }
        }
        // Arrays, objects and other tokens are rejected the same way.
        return (Boolean) ctxt.handleUnexpectedToken(Boolean.class, p);
    }

    @Override
    public Boolean getNullValue(DeserializationContext ctxt) {
        return primitive ? Boolean.FALSE : null;
    }
}
