/*
 * Configures the OpenAPI documentation served through springdoc. The class-level annotation
 * declares an OAuth2 authorization-code scheme named oauth2, with relative authorize and token
 * URLs and a single api scope. The bean attaches that scheme as a global security requirement and
 * sets the API title and version. A static initializer also tells springdoc to leave
 * AuthorizationContext parameters out of the documented requests.
 */
package de.braretix.people.config

import de.braretix.people.authorization.AuthorizationContext

import io.swagger.v3.oas.annotations.enums.SecuritySchemeType
import io.swagger.v3.oas.annotations.security.OAuthFlow
import io.swagger.v3.oas.annotations.security.OAuthFlows
import io.swagger.v3.oas.annotations.security.OAuthScope
import io.swagger.v3.oas.annotations.security.SecurityScheme
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityRequirement

import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@SecurityScheme(
    type = SecuritySchemeType.OAUTH2,
    name = "oauth2",
    flows = OAuthFlows(
        authorizationCode = OAuthFlow(
            authorizationUrl = "/toro/oauth/authorize",
            tokenUrl = "/toro/oauth/token",
            scopes = [OAuthScope(name = "api", description = "Access to all your data.")]
        )
    )
)
internal class SwaggerConfig {
    @Bean
    fun peopleApiDocumentation(): OpenAPI {
        // The name passed to addList must equal the scheme name in the annotation above, or the
        // global requirement refers to no defined scheme.
        return OpenAPI()
            .security(listOf(SecurityRequirement().addList("oauth2")))
            .info(Info().title("Just People - Public REST API").version("1.0.0"))
    }

    companion object {
        /**
         * A companion init runs once when the class is initialized and changes springdoc's
         * process-wide configuration, not just this bean.
         */
        init {
            // AuthorizationContext parameters are not part of the documented request
            val config = SpringDocUtils.getConfig()
            config.addRequestWrapperToIgnore(AuthorizationContext::class.java)
        }
    }
}
