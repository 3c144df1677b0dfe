package com.torrovio.pos.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.client.RestTemplate;

/**
 * Beans that services autowire and that Spring Boot does not create on its own.
 */
@Configuration
public class AppBeansConfig {

    /**
     * Built by Boot's builder, so JSON goes through the application's ObjectMapper (JacksonConfig).
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /**
     * BCrypt with its default strength; each hash carries its own random salt, so the same
     * password hashes differently each time and must be checked with matches().
     */
    @Bean
    public BCryptPasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
