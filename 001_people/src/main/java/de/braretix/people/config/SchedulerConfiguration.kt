/*
 * Enables Spring's scheduled task processing in every profile except openapi; the class itself is
 * empty.
 */
package de.braretix.people.config

import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableScheduling

@Configuration
@EnableScheduling
@Profile("!openapi")
class SchedulerConfiguration
