/*
 * Boots the Spring application from the JVM entry point, with two Spring Boot auto-configurations
 * excluded.
 */
package de.braretix.people

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration
import org.springframework.boot.runApplication
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration

/**
 * Excluding these keeps Spring Boot from setting up its composite meter registry and its default
 * user details service.
 */
@SpringBootApplication(exclude = [CompositeMeterRegistryAutoConfiguration::class, UserDetailsServiceAutoConfiguration::class])
class PeopleApiApplication

fun main(args: Array<String>) {
    runApplication<PeopleApiApplication>(*args)
}
