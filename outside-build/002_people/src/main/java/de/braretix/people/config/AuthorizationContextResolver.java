/*
 * Supplies an AuthorizationContext argument to Spring MVC controller methods by turning the
 * current Spring Security authentication into a profile id and a tenant id and handing both to
 * AuthorizationContextProvider.forProfileAndTenant. A JwtAuthenticationToken yields both ids from
 * the token itself, while a BearerTokenAuthentication makes getCurrentUserInfo call an HTTP
 * endpoint under the configured base URL with the same bearer token and read the ids from the JSON
 * map it returns. Missing values, unparsable ids, a non-200 status and unparsable JSON all end as
 * an UnauthorizedException, most with a generic message and the detail only in the warning log.
 */
package de.braretix.people.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationContextProvider;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.exceptions.UnauthorizedException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Enables our controllers to depend on an `AuthorizationContext` object directly
 */
@ParametersAreNonnullByDefault
public class AuthorizationContextResolver implements HandlerMethodArgumentResolver {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(AuthorizationContextResolver.class);

  /**
   * Shared by most failures below, so clients see the same text whichever step failed; the
   * specific cause is only logged.
   */
  private static final String DEFAULT_ERROR_MESSAGE =
      "An error occurred authorizing your request.";
  /**
   * Checked with Set.contains on the declared class, so only a parameter declared exactly as
   * AuthorizationContext is resolved here; a subtype or supertype is not.
   */
  private static final ImmutableSet<Class<?>> SUPPORTED =
      ImmutableSet.of(AuthorizationContext.class);

  private final AuthorizationContextProvider _authorizationContextProvider;
  private final String _toroBaseUrl;
  private final ObjectMapper _objectMapper;
  private final RestTemplate _restTemplate;

  public AuthorizationContextResolver(
      final AuthorizationContextProvider authorizationContextProvider,
      final String toroBaseUrl,
      final ObjectMapper objectMapper,
      final RestTemplate restTemplate) {
    this._authorizationContextProvider = authorizationContextProvider;
    this._toroBaseUrl = toroBaseUrl;
    this._objectMapper = objectMapper;
    this._restTemplate = restTemplate;
  }

  /**
   * Uses a RestTemplate created with default settings; the four-argument constructor lets a caller
   * supply its own instance instead.
   */
  public AuthorizationContextResolver(
      final AuthorizationContextProvider authorizationContextProvider,
      final String toroBaseUrl,
      final ObjectMapper objectMapper) {
    this(authorizationContextProvider, toroBaseUrl, objectMapper, new RestTemplate());
  }

  @Override
  public boolean supportsParameter(final MethodParameter parameter) {
    return SUPPORTED.contains(parameter.getParameterType());
  }

  @Override
  @Nonnull
  public AuthorizationContext resolveArgument(
      final MethodParameter parameter,
      final ModelAndViewContainer mavContainer,
      final NativeWebRequest webRequest,
      final WebDataBinderFactory binderFactory)
      throws UnauthorizedException {
    // The default holder strategy keeps the security context per thread, so this reflects the
    // request being handled on the current thread.
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication == null) {
      throw new UnauthorizedException("You must be logged in to perform this request");
    }

    // A JWT token carries both ids itself; a bearer authentication needs a remote lookup, which
    // costs one HTTP call per resolved argument since nothing is cached here.
    if (authentication instanceof JwtAuthenticationToken) {
      return _authorizationContextProvider.forProfileAndTenant(
          getProfileId((JwtAuthenticationToken) authentication),
          getTenantId((JwtAuthenticationToken) authentication));
    } else if (authentication instanceof BearerTokenAuthentication) {
      final var currentUserInfo = getCurrentUserInfo((BearerTokenAuthentication) authentication);

      return _authorizationContextProvider.forProfileAndTenant(
          getProfileId(currentUserInfo), getTenantId(currentUserInfo));
    } else {
      LOGGER.warn("We received an unknown type of authentication: " + authentication.getClass());
      throw new UnauthorizedException("You must be logged in to perform this request");
    }
  }

  @Nonnull
  private Map<String, String> getCurrentUserInfo(final BearerTokenAuthentication authentication)
      throws UnauthorizedException {
    final var headers = new HttpHeaders();
    final OAuth2AccessToken token = authentication.getToken();
    // Forwards the caller's own access token value unchanged as the Authorization header of the
    // remote call.
    headers.add("Authorization", "Bearer " + token.getTokenValue());
    final var request = new HttpEntity<String>(headers);

    final ResponseEntity<String> response =
        _restTemplate.exchange(
            _toroBaseUrl + "/api/v1/person/current",
            HttpMethod.GET,
            request,
            String.class);

    // With RestTemplate's default error handler, 4xx and 5xx responses already throw inside
    // exchange, so this check catches other non-200 results such as 204; those exceptions are not
    // turned into UnauthorizedException here.
    if (response.getStatusCode() != HttpStatus.OK) {
      LOGGER.warn("Failed to retrieve person info from toro internal API: " + response.getStatusCode());
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }

    try {
      // Every JSON value must map to a String: numbers and booleans become text, while a nested
      // object or array fails with a JsonProcessingException and becomes the generic
      // UnauthorizedException. For example {"id":"a","tenantId":"b","age":3} gives a map holding
      // "3" under "age".
      return _objectMapper.readValue(
          response.getBody(), new TypeReference<HashMap<String, String>>() {});
    } catch (final JsonProcessingException e) {
      LOGGER.warn("Failed to parse person info from toro internal API");
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  @Nonnull
  private static ProfileId getProfileId(final JwtAuthenticationToken authentication)
      throws UnauthorizedException {

    // The principal is read as the profile id string; a parse error of any kind is caught, logged
    // with the raw value and replaced by the generic message.
    final var principal = (String) authentication.getPrincipal();

    try {
      return ProfileId.parse(principal);
    } catch (final Exception ex) {
      LOGGER.warn("We received an unparsable profile ID: " + principal);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  @Nonnull
  private static TenantId getTenantId(final JwtAuthenticationToken authentication)
      throws UnauthorizedException {
    // The claim value may be of any type and its toString() form is parsed; a missing claim gets
    // its own message and no log entry.
    final var tenantId = authentication.getCustomJwtClaims().get("tenantId");

    if (tenantId == null) {
      throw new UnauthorizedException("You must be logged in a valid tenant");
    }

    try {
      return TenantId.parse(tenantId.toString());
    } catch (final Exception ex) {
      LOGGER.warn("We received an unparsable tenant ID: " + tenantId);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  @Nonnull
  private static ProfileId getProfileId(final Map<String, String> currentPersonInfo)
      throws UnauthorizedException {

    // The remote response names the profile id "id"; a missing key and a JSON null value both
    // arrive here as null.
    final var profileIdString = currentPersonInfo.get("id");

    if (profileIdString == null) {
      LOGGER.warn("Failed to extract profile id from internal toro API response");
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }

    try {
      return ProfileId.parse(profileIdString);
    } catch (final Exception ex) {
      LOGGER.warn("Received an unparsable profile ID from toro: " + profileIdString);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }

  @Nonnull
  private static TenantId getTenantId(final Map<String, String> currentPersonInfo)
      throws UnauthorizedException {
    final var tenantIdString = currentPersonInfo.get("tenantId");

    if (tenantIdString == null) {
      LOGGER.warn("Failed to extract tenant id from internal toro API response");
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }

    try {
      return TenantId.parse(tenantIdString);
    } catch (final Exception ex) {
      LOGGER.warn("Received an unparsable tenant ID from toro: " + tenantIdString);
      throw new UnauthorizedException(DEFAULT_ERROR_MESSAGE);
    }
  }
}
