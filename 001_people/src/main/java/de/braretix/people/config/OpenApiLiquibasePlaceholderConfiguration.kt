/*
 * Registers a plain Object as the bean named liquibase, but only when the openapi profile is
 * active.
 */
package de.braretix.people.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Configuration
@Profile("openapi")
class OpenApiLiquibasePlaceholderConfiguration {
    @Bean(name = ["liquibase"])
    fun liquibasePlaceholder(): Any = Any()
}
