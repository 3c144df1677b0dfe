/*
 * Defines the application's JSON mapping: a primary ObjectMapper that accepts several boolean and
 * LocalDateTime input forms, ignores unknown fields and writes dates as text. It also defines a
 * separate builder bean that lets a single value be read as an array.
 */
package com.torrovio.pos.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torrovio.util.BooleanDeserializer;
import com.torrovio.util.MultiFormatLocalDateTimeDeserializer;

import java.time.LocalDateTime;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class JacksonConfig {

    @Bean
    public Jackson2ObjectMapperBuilder jacksonBuilder() {
        // objectMapper is created directly rather than from this builder, so the
        // single-value-as-array setting applies only to mappers this builder produces.
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        builder.featuresToEnable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        return builder;
    }

    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // Модуль для кастомных десериализаторов
        SimpleModule module = new SimpleModule();
        // Registered for both the wrapper and the primitive type, so boolean fields and Boolean
        // fields read the same input forms.
        module.addDeserializer(Boolean.class, new BooleanDeserializer());
        module.addDeserializer(boolean.class, new BooleanDeserializer());
        module.addDeserializer(LocalDateTime.class, new MultiFormatLocalDateTimeDeserializer());
        mapper.registerModule(module);

        // Поддержка Java 8 дат
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        // The same LocalDateTime deserializer is also registered on JavaTimeModule, so both
        // modules read that type the same way whichever of them takes precedence.
        javaTimeModule.addDeserializer(LocalDateTime.class, new MultiFormatLocalDateTimeDeserializer());
        mapper.registerModule(javaTimeModule);

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        return mapper;
    }
}
