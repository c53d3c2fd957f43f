// Stand-in for the maker's JWT filter library: checks a raw token and yields its authentication.
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.util.Optional;

/** Empty for any token that is malformed, undecryptable, wrongly signed or expired. */
@FunctionalInterface
public interface JwtVerifier {
  Optional<JwtAuthenticationToken> verify(String token);
}
