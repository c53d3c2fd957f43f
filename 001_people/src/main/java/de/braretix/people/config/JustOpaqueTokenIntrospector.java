/*
 * Wraps Spring's introspector so each opaque token is checked at the configured endpoint with the
 * client credentials, then rebuilt as a principal named by its "profileId" attribute, with
 * authorities made from its "scope" attribute, each prefixed "SCOPE_". All attributes from the
 * endpoint are carried over as they are.
 */
package de.braretix.people.config;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;

@ParametersAreNonnullByDefault
public class JustOpaqueTokenIntrospector implements OpaqueTokenIntrospector
{
    private final OpaqueTokenIntrospector _delegate;

    public JustOpaqueTokenIntrospector(
            final String introspectionUri,
            final String clientId,
            final String clientSecret)
    {
        // The delegate is built once here and reused by every introspect call, which makes the
        // request to the introspection endpoint.
        _delegate = SpringOpaqueTokenIntrospector.withIntrospectionUri(introspectionUri)
                .clientId(clientId).clientSecret(clientSecret).build();
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token)
    {
        // Exceptions thrown by the delegate propagate unchanged, since nothing here catches them.
        final OAuth2AuthenticatedPrincipal principal = _delegate.introspect(token);
        // the principal is named after the profile id instead of the subject
        final String profileId = principal.getAttribute("profileId");

        return new DefaultOAuth2AuthenticatedPrincipal(
                profileId,
                principal.getAttributes(),
                extractAuthorities(principal));
    }

    @Nonnull
    private List<GrantedAuthority> extractAuthorities(
            final OAuth2AuthenticatedPrincipal principal)
    {
        // With no scope attribute the principal gets no authorities; otherwise a list such as
        // ["read", "write"] becomes SCOPE_read and SCOPE_write.
        final List<String> scopes = principal.getAttribute("scope");
        if (scopes == null)
        {
            return ImmutableList.of();
        }

        //noinspection UnstableApiUsage
        return scopes.stream()
                .map((scope) -> new SimpleGrantedAuthority("SCOPE_" + scope))
                .collect(ImmutableList.toImmutableList());
    }
}
