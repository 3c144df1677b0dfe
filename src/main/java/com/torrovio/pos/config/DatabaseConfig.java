package com.torrovio.pos.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Entities are scanned and repositories enabled from the com.torrovio packages, and the embedded
 * database setup is pulled in alongside.
 */
@Configuration
@EntityScan(basePackages = {"com.torrovio.model"})
@EnableJpaRepositories(basePackages = {"com.torrovio.repository"})
@Import({EmbeddedDatabaseConfig.class})
public class DatabaseConfig {
}
