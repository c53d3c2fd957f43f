/*
 * Builds the Spring Security filter chain for a stateless, token-based API. First the injected JWT
 * filter is given an ignore matcher for internal paths and a matcher for requests allowed
 * cookie-only verification. The chain then turns off sessions and CSRF. It lets Swagger and
 * internal paths through, requires full authentication for everything else, and inserts the JWT
 * filter after the pre-authenticated processing filter position.
 */
package de.braretix.people.config

import com.google.common.collect.ImmutableList

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher

@EnableWebSecurity
@Configuration
internal class WebSecurityConfiguration {
    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        authenticationProcessingFilter: JwtAuthenticationProcessingFilter
    ): SecurityFilterChain {
        authenticationProcessingFilter
            .applyIgnoreFilterMatcher(PathPatternRequestMatcher.withDefaults().matcher(INTERNAL_API))
            .applyAllowCookieOnlyVerificationMatcher(ALLOW_COOKIE_ONLY_AUTH)

        return http
            .sessionManagement {
                // With STATELESS, Spring Security neither creates nor reads an HTTP session for
                // the security context, so each request must carry its own credentials.
                it.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            }
            .exceptionHandling(Customizer.withDefaults())
            .csrf { it.disable() }
            .anonymous(Customizer.withDefaults())
            .headers {
                it.cacheControl(Customizer.withDefaults())
            }
            .authorizeHttpRequests {
                // Rules are checked in order and anyRequest() must come last, so these permitAll
                // entries have to stay above it.
                it.requestMatchers(*SWAGGER_RESOURCES, INTERNAL_API).permitAll()
                // Requires full authentication, which rejects anonymous and remember-me
                // authentications, so the anonymous token enabled above never passes this rule.
                it.anyRequest().fullyAuthenticated()
            }
            .addFilterAfter(
                authenticationProcessingFilter,
                AbstractPreAuthenticatedProcessingFilter::class.java
            )
            .build()
    }

    companion object {
        /**
         * The same pattern is used both as the permitAll rule and as the JWT filter's ignore
         * matcher, so changing it affects both.
         */
        private const val INTERNAL_API = "/internal/**"

        // Requests that may be verified by the cookie alone
        private val ALLOW_COOKIE_ONLY_AUTH = OrRequestMatcher(
            ImmutableList.of(
                PathPatternRequestMatcher.withDefaults().matcher("/api/profiles/export")
            )
        )
        /**
         * These are springdoc's default paths for the generated spec and the UI, and they are
         * opened without authentication.
         */
        private val SWAGGER_RESOURCES = arrayOf(
            "/v3/api-docs/**",
            "/swagger-ui/**"
        )
    }
}
