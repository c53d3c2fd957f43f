// Stand-in for the maker's JWT filter library: authenticates a request by the token in the
// "Authorization: Bearer" header, or in the "jwt" cookie where cookie-only verification is allowed.
// Without a valid token the request goes on unauthenticated and the security rules decide.
package de.braretix.jwtfilter;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.GenericFilterBean;

@ParametersAreNonnullByDefault
public class JwtAuthenticationProcessingFilter extends GenericFilterBean {

  public static final String COOKIE_NAME = "jwt";
  private static final String BEARER = "Bearer ";
  /** Verification result per request, so a second pass (servlet and security chain) reuses it. */
  private static final String RESULT_ATTRIBUTE = JwtAuthenticationProcessingFilter.class.getName();

  private final JwtVerifier _verifier;
  private RequestMatcher _ignoreMatcher = request -> false;
  private RequestMatcher _cookieOnlyMatcher = request -> false;

  public JwtAuthenticationProcessingFilter(final JwtVerifier verifier) {
    _verifier = verifier;
  }

  /** Requests matching it pass through untouched. */
  @Nonnull
  public JwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(final RequestMatcher matcher) {
    _ignoreMatcher = matcher;
    return this;
  }

  /** Requests matching it may carry the token in the cookie alone. */
  @Nonnull
  public JwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(
      final RequestMatcher matcher) {
    _cookieOnlyMatcher = matcher;
    return this;
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
      throws IOException, ServletException {
    final HttpServletRequest request = (HttpServletRequest) req;
    if (_ignoreMatcher.matches(request)) {
      chain.doFilter(req, res);
      return;
    }
    @SuppressWarnings("unchecked")
    Optional<JwtAuthenticationToken> result =
        (Optional<JwtAuthenticationToken>) request.getAttribute(RESULT_ATTRIBUTE);
    if (result == null) {
      result = token(request).flatMap(_verifier::verify);
      request.setAttribute(RESULT_ATTRIBUTE, result);
    }
    if (result.isEmpty()) {
      chain.doFilter(req, res);
      return;
    }
    final SecurityContext context = SecurityContextHolder.createEmptyContext();
    context.setAuthentication(result.get());
    SecurityContextHolder.setContext(context);
    try {
      chain.doFilter(req, res);
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  private Optional<String> token(final HttpServletRequest request) {
    final String header = request.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      return Optional.of(header.substring(BEARER.length()).trim());
    }
    if (request.getCookies() == null || !_cookieOnlyMatcher.matches(request)) {
      return Optional.empty();
    }
    return Arrays.stream(request.getCookies())
        .filter(cookie -> COOKIE_NAME.equals(cookie.getName()))
        .map(Cookie::getValue)
        .findFirst();
  }
}
