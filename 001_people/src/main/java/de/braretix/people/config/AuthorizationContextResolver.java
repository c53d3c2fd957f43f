package de.braretix.people.config;

import com.google.common.collect.ImmutableSet;

import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationContextProvider;
import de.braretix.people.exceptions.UnauthorizedException;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Creates an initial {@link AuthorizationContext} instance from the {@link
 * JwtAuthenticationToken} present in the
 * {@link SecurityContextHolder}.
 */
@ParametersAreNonnullByDefault
public class AuthorizationContextResolver implements HandlerMethodArgumentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationContextResolver.class);

  private static final String DEFAULT_ERROR_MESSAGE = "An error occurred authorizing your request.";

  private static final ImmutableSet<Class<?>> SUPPORTED = ImmutableSet.of(AuthorizationContext.class);

  private final AuthorizationContextProvider _authorizationContextProvider;

  /**
   * Creates an {@link AuthorizationContextResolver} instance that will contain the given {@link
   * AuthorizationContextProvider}.
   *
   * @param authorizationContextProvider the {@link AuthorizationContextProvider} instance
   */
  public AuthorizationContextResolver(
      final AuthorizationContextProvider authorizationContextProvider) {
    _authorizationContextProvider = authorizationContextProvider;
  }

  /**
   * Extracts the {@code principal} field from the given {@code authentication} and parses it into
   * a {@link ProfileId}.
   *
   * @param authentication the {@link JwtAuthenticationToken}
   * @return the parsed {@link ProfileId} instance
   * @throws UnauthorizedException if the {@code principal} could not be parsed
   */
  @Nonnull
  private static ProfileId getProfileId(final JwtAuthenticationToken authentication)
      throws UnauthorizedException {
    // Any parse failure becomes UnauthorizedException with the generic message. Only the log holds
    // the raw principal.
    final String principal = authentication.getPrincipal();
    try {
      return ProfileId.parse(principal);
    } catch (Exception ex) {
      LOGGER.warn("We received an unparsable profile ID: {}", principal);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  /**
   * Extracts the {@code tenantId} claim from the given {@code authentication} and parses it into
   * a {@link TenantId}.
   *
   * @param authentication the {@link JwtAuthenticationToken}
   * @return the parsed {@link TenantId} instance
   * @throws UnauthorizedException if the {@code tenantId} could not be extracted or parsed
   */
  @Nonnull
  private static TenantId getTenantId(final JwtAuthenticationToken authentication)
      throws UnauthorizedException {
    // The claim may be any object, and its toString form is parsed. A missing claim gets its own
    // message. A present but unparsable one gets the generic message.
    final Object tenantId = authentication.getCustomJwtClaims().get("tenantId");
    if (tenantId == null) {
      throw new UnauthorizedException("You must be logged in a valid tenant");
    }
    try {
      return TenantId.parse(tenantId.toString());
    } catch (Exception ex) {
      LOGGER.warn("We received an unparsable tenant ID: {}", tenantId);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  @Override
  public boolean supportsParameter(final MethodParameter parameter) {
    // Set membership compares exact classes, so only parameters declared as AuthorizationContext
    // itself are resolved, not subtypes.
    return SUPPORTED.contains(parameter.getParameterType());
  }

  @Nonnull
  @Override
  public AuthorizationContext resolveArgument(
      final MethodParameter parameter,
      final ModelAndViewContainer mavContainer,
      final NativeWebRequest webRequest,
      final WebDataBinderFactory binderFactory)
      throws UnauthorizedException {
    // Reads the thread-bound authentication, so this only works on the request thread after the
    // authentication filter has populated the context.
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication == null) {
      throw new UnauthorizedException("You must be logged in to perform this request");
    } else if (authentication instanceof JwtAuthenticationToken) {
      // The profile is parsed before the tenant. A token with a bad principal and no tenant claim
      // reports the generic message, not the tenant message.
      return _authorizationContextProvider.forProfileAndTenant(
          getProfileId((JwtAuthenticationToken) authentication),
          getTenantId((JwtAuthenticationToken) authentication));
    } else {
      // Any other Authentication type, such as an anonymous token, gets the same response as no
      // authentication. Only its class is logged.
      LOGGER.warn("We received an unknown type of authentication: {}", authentication.getClass());
      throw new UnauthorizedException("You must be logged in to perform this request");
    }
  }
}
