/*
 * Boots the Spring application either standalone through main or, through
 * SpringBootServletInitializer, as an archive deployed in a servlet container.
 */
package de.braretix.people;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Excluding CompositeMeterRegistryAutoConfiguration stops Spring Boot from creating its composite
 * meter registry.
 */
@SpringBootApplication(exclude = { CompositeMeterRegistryAutoConfiguration.class })
@ParametersAreNonnullByDefault
public class PeopleApiApplication extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
		// Registers this class as the configuration source when a servlet container starts the
		// application.
		return application.sources(PeopleApiApplication.class);
	}

	public static void main(final String[] args) {
		SpringApplication.run(PeopleApiApplication.class, args);
	}
}
