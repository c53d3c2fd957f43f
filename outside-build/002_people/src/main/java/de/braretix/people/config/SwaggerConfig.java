/*
 * Configures springfox Swagger 2 documentation for the people REST API. A single Docket documents
 * handlers whose paths match the "/api" pattern, adds API info and an OAuth2 security scheme with
 * a matching security context, and renders the id value types as strings. The scheme and the
 * security reference are tied together only by AUTH_SCHEME_NAME. Both take their scope from
 * oauthScope, so the scope name and description stay the same in both places. A second bean gives
 * the Swagger UI the client id that the authorization code grant also declares.
 */
package de.braretix.people.config;

import com.fasterxml.classmate.TypeResolver;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.OAuthBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.AlternateTypeRule;
import springfox.documentation.schema.AlternateTypeRules;
import springfox.documentation.service.AuthorizationCodeGrant;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.Contact;
import springfox.documentation.service.GrantType;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.service.SecurityScheme;
import springfox.documentation.service.TokenEndpoint;
import springfox.documentation.service.TokenRequestEndpoint;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.SecurityConfiguration;
import springfox.documentation.swagger.web.SecurityConfigurationBuilder;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
@ParametersAreNonnullByDefault
public class SwaggerConfig {
    /**
     * This is the only scope: the scheme offers it and the security reference requires it.
     */
    private static final String OAUTH2_SCOPE = "api";
    private static final String OAUTH2_SCOPE_DESC = "Access to all your data.";
    /**
     * The security reference finds the scheme by this name, so renaming only one side detaches the
     * scheme from the documented paths.
     */
    private static final String AUTH_SCHEME_NAME = "implicitAuth";
    /**
     * The token request endpoint and the UI configuration share this value, so the UI identifies
     * itself as the same client the grant declares.
     */
    private static final String SWAGGER_CLIENT_ID = "swagger";
    
    
    @Nonnull
    @Bean(name = "peopleApiSwagger")
    public Docket peopleApi() {
        // AuthorizationContext parameters are ignored so they don't show up as request parameters.
        // Any handler is selected, and only the path filter narrows the set. The security contexts
        // use the same root as the path filter, so every documented path is covered.
        return new Docket(DocumentationType.SWAGGER_2)
            .groupName("People - Public API")
            .apiInfo(new ApiInfoBuilder()
                .title("Just People - Public REST API")
                .description("REST API of Just People")
                .termsOfServiceUrl("https://cloud.example/toro/terms")
                .version("1.0")
                .contact(new Contact("Example Vendor AG", "https://cloud.example", "info@vendor.example"))
                .build())
            .securitySchemes(securitySchemes())
            .securityContexts(securityContexts("/api"))
            .alternateTypeRules(idTypeRules())
            .ignoredParameterTypes(AuthorizationContext.class)
            .select()
            .apis(RequestHandlerSelectors.any())
            .paths(paths("/api"))
            .build();
    }
    
    /** Documents the id value types as plain strings. */
    @Nonnull
    private AlternateTypeRule[] idTypeRules() {
        // One resolver builds all four rules. Each rule swaps one id class for String in the
        // generated models.
        final TypeResolver typeResolver = new TypeResolver();
        return new AlternateTypeRule[] {
            AlternateTypeRules.newRule(typeResolver.resolve(ProfileId.class), typeResolver.resolve(String.class)),
            AlternateTypeRules.newRule(typeResolver.resolve(TenantId.class), typeResolver.resolve(String.class)),
            AlternateTypeRules.newRule(typeResolver.resolve(UserGroupId.class), typeResolver.resolve(String.class)),
            AlternateTypeRules.newRule(typeResolver.resolve(ExternalLinkId.class), typeResolver.resolve(String.class))
        };
    }
    
    @Nonnull
    private Predicate<String> paths(final String apiRoot) {
        return PathSelectors.regex(apiRoot + "/*.*");
    }
    
    @Nonnull
    private ImmutableList<SecurityContext> securityContexts(final String apiRoot) {
        // Builds a single context that applies the OAuth2 reference to the same paths the docket
        // documents.
        return ImmutableList.of(oauth2SecurityContext(apiRoot));
    }
    
    @Nonnull
    private SecurityContext oauth2SecurityContext(final String apiRoot) {
        return SecurityContext.builder()
            .securityReferences(oauth2SecurityReferences())
            .forPaths(paths(apiRoot))
            .build();
    }
    
    @Nonnull
    private ImmutableList<SecurityReference> oauth2SecurityReferences() {
        return ImmutableList.of(implicitOAuth2SecurityReference());
    }
    
    @Nonnull
    private SecurityReference implicitOAuth2SecurityReference() {
        // Requires the single "api" scope from the scheme named AUTH_SCHEME_NAME.
        return SecurityReference.builder()
            .reference(AUTH_SCHEME_NAME)
            .scopes(new AuthorizationScope[] {oauthScope()})
            .build();
    }
    
    @Nonnull
    private AuthorizationScope oauthScope() {
        return new AuthorizationScope(OAUTH2_SCOPE, OAUTH2_SCOPE_DESC);
    }
    
    @Nonnull
    private ImmutableList<SecurityScheme> securitySchemes() {
        return ImmutableList.of(oauth2SecurityScheme());
    }
    
    @Nonnull
    private SecurityScheme oauth2SecurityScheme() {
        // Declares authorization code as the only grant type, with the same scope object the
        // reference uses.
        return new OAuthBuilder()
            .name(AUTH_SCHEME_NAME)
            .scopes(ImmutableList.of(oauthScope()))
            .grantTypes(ImmutableList.of(authorizationCodeGrant()))
            .build();
    }
    
    @Nonnull
    private GrantType authorizationCodeGrant() {
        // Both endpoints are relative paths, so they resolve against the host serving the UI. The
        // second TokenEndpoint argument names the response field that carries the token.
        return new AuthorizationCodeGrant(
            new TokenRequestEndpoint("/toro/oauth/authorize", SWAGGER_CLIENT_ID, null),
            new TokenEndpoint("/toro/oauth/token", "access_token"));
    }
    
  @Nonnull
  @Bean
  public SecurityConfiguration securityConfiguration() {
    // The UI sends the shared client id and an empty secret. The "," separator only matters when
    // several scopes are joined, and one is declared here.
    return SecurityConfigurationBuilder.builder()
        .appName("JUST PEOPLE Swagger UI")
        .clientId(SWAGGER_CLIENT_ID)
        .clientSecret("")
        .realm("rest-api")
        .scopeSeparator(",")
        .build();
  }
}
