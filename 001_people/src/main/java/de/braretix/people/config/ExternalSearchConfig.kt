/*
 * Spring configuration that binds the external search URL and profile field id from properties.
 * Each falls back to an empty string when missing, and RefreshScope lets a context refresh rebind
 * them.
 */
package de.braretix.people.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.annotation.Configuration

@Configuration
@RefreshScope
class ExternalSearchConfig(@Value("\${just.people.externalSearch.url:}") val externalSearchUrl: String,
                           @Value("\${just.people.externalSearch.profileFieldId:}") val externalSearchProfileFieldId: String)
