/*
 * Sets up stateless web security: the JWT filter is told to skip internal paths and to accept
 * cookie-only verification for the profile export path, internal and Swagger paths are open, and
 * every other request needs full authentication. Requests can authenticate either through the JWT
 * filter or as an OAuth2 resource server whose opaque tokens a JustOpaqueTokenIntrospector checks
 * against a configured check-token endpoint using the client id and secret.
 */
package de.braretix.people.config;

import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@EnableWebSecurity
@Configuration
@Order(Ordered.LOWEST_PRECEDENCE - 7)
@ParametersAreNonnullByDefault
public class RestSecurityConfig extends WebSecurityConfigurerAdapter
{
    private static final String INTERNAL_API = "/internal/**";

    private static final OrRequestMatcher ALLOW_COOKIE_ONLY_AUTH = new OrRequestMatcher(
        ImmutableList.of(new AntPathRequestMatcher("/api/profiles/export")));

    private final JwtAuthenticationProcessingFilter _authenticationProcessingFilter;
    private final String _clientId;
    private final String _clientSecret;
    private final String _checkTokenEndpoint;

    @Autowired
    public RestSecurityConfig(final JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter,
                              @Value("${just.people.oauth2.resource.client_id}")
                              final String clientId,
                              @Value("${just.people.oauth2.resource.client_secret}")
                              final String clientSecret,
                              @Value("${just.people.oauth2.resource.check_token_endpoint}")
                              final String checkTokenEndpoint)
    {
        // Passing true disables WebSecurityConfigurerAdapter's default configuration, so only the
        // settings made in configure apply.
        super(true);
        this._authenticationProcessingFilter = jwtAuthenticationProcessingFilter;
        this._clientId = clientId;
        this._clientSecret = clientSecret;
        this._checkTokenEndpoint = checkTokenEndpoint;
    }

    @Override
    public void configure(final HttpSecurity http) throws Exception
    {
        this._authenticationProcessingFilter
            .applyIgnoreFilterMatcher(new AntPathRequestMatcher(RestSecurityConfig.INTERNAL_API)::matches)
            .applyAllowCookieOnlyVerificationMatcher(RestSecurityConfig.ALLOW_COOKIE_ONLY_AUTH);

        // Apply security configuration to the endpoints
        http.sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .exceptionHandling()
            .and()
            .anonymous()
            .and()
            .servletApi()
            .and()
            .headers()
            .cacheControl()
            .and()
            .and()
            .authorizeRequests()
            .antMatchers(RestSecurityConfig.INTERNAL_API)
            .permitAll()
            .and()
            .authorizeRequests()
            .antMatchers("/swagger/**", "/configuration/**", "/swagger-resources/**", "/swagger-ui.html", "/webjars/**")
            .permitAll()
            .and()
            .authorizeRequests()
            .anyRequest()
            .fullyAuthenticated()
            .and()
            .oauth2ResourceServer(configurer -> configurer.opaqueToken(opaqueTokenConfigurer -> {
                // Built when the configurer callback runs, from the endpoint and client
                // credentials injected into the constructor; Spring Security wraps a successful
                // introspection as a BearerTokenAuthentication, the type
                // AuthorizationContextResolver resolves with a remote lookup.
                JustOpaqueTokenIntrospector justTokenIntrospector =
                        new JustOpaqueTokenIntrospector(_checkTokenEndpoint, _clientId, _clientSecret);
                opaqueTokenConfigurer.introspector(justTokenIntrospector);
            })).addFilterAfter(this._authenticationProcessingFilter, AbstractPreAuthenticatedProcessingFilter.class)
            .csrf()
            .disable();
    }
}
