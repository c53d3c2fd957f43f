/*
 * Switches on JPA auditing, asynchronous method execution and the Solr index handler for the
 * application. It also defines the message source that resolves localized texts from the
 * localization/people bundle and publishes the default and supported locales.
 */
package de.braretix.people.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import java.util.Locale
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.scheduling.annotation.EnableAsync

@EnableJpaAuditing
@EnableAsync
@Configuration
@EnabledSolrIndexHandler
class ApplicationConfiguration {
    @Bean
    fun resourceBundleMessageSource(): ResourceBundleMessageSource =
        ResourceBundleMessageSource().apply {
            setBasenames(RESOURCE_BUNDLE)
            setDefaultEncoding("UTF-8")
            // With system-locale fallback off, a missing locale falls back to DEFAULT_LOCALE below
            // rather than to whatever locale the JVM runs with.
            setFallbackToSystemLocale(false)
            setDefaultLocale(DEFAULT_LOCALE)
            // An unknown message code resolves to the code itself instead of throwing
            // NoSuchMessageException.
            setUseCodeAsDefaultMessage(true)
        }

    companion object {
        private const val RESOURCE_BUNDLE = "localization/people"
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
        /**
         * Only German and English are listed, and DEFAULT_LOCALE is one of them.
         */
        val SUPPORTED_LOCALES: List<Locale> = listOf(
            Locale.GERMAN,
            Locale.ENGLISH
        )
    }
}
