package com.torrovio.pos;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot application class: scans the com.torrovio packages. The JavaFX start builds its
 * context from this class; no web server is started (spring.main.web-application-type=none).
 */
@SpringBootApplication(scanBasePackages = "com.torrovio")
public class PosApplication {
}
