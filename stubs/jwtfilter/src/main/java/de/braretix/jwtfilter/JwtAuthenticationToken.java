// Stand-in for the maker's JWT filter library: the authentication of a verified token; the principal
// is the subject (profile id), the custom claims hold e.g. "tenantId".
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.authentication.AbstractAuthenticationToken;

@ParametersAreNonnullByDefault
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

  private final String _subject;
  private final ImmutableMap<String, Object> _customJwtClaims;
  private final String _token;

  public JwtAuthenticationToken(
      final String subject, final ImmutableMap<String, Object> customJwtClaims, final String token) {
    super(List.of());
    _subject = subject;
    _customJwtClaims = customJwtClaims;
    _token = token;
    setAuthenticated(true);
  }

  @Nonnull
  @Override
  public String getPrincipal() {
    return _subject;
  }

  @Nonnull
  @Override
  public String getCredentials() {
    return _token;
  }

  /** The token's claims other than the registered ones (sub, exp, iat, ...). */
  @Nonnull
  public ImmutableMap<String, Object> getCustomJwtClaims() {
    return _customJwtClaims;
  }
}
