// Stand-in for the maker's JWT filter library: verifier of nested tokens, a JWS (RS256, signed with
// the private key) inside a JWE (RSA-OAEP-256 + A256GCM, encrypted for the public key).
package de.braretix.jwtfilter.verifier;

import com.google.common.collect.ImmutableMap;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public final class JwtVerifiers {

  private static final Logger LOGGER = LoggerFactory.getLogger(JwtVerifiers.class);

  private JwtVerifiers() {
  }

  @Nonnull
  public static JwtVerifier createEncryptedTokenVerifier(final PublicKeyCache keys) {
    return token -> {
      try {
        final Optional<RSAPrivateKey> privateKey = keys.getPrivateKey();
        final Optional<RSAPublicKey> publicKey = keys.getPublicKey();
        if (privateKey.isEmpty() || publicKey.isEmpty()) {
          LOGGER.warn("No JWT key pair configured, rejecting token");
          return Optional.empty();
        }
        final JWEObject jwe = JWEObject.parse(token);
        if (!JWEAlgorithm.RSA_OAEP_256.equals(jwe.getHeader().getAlgorithm())
            || !EncryptionMethod.A256GCM.equals(jwe.getHeader().getEncryptionMethod())) {
          return rejected("unexpected encryption");
        }
        jwe.decrypt(new RSADecrypter(privateKey.get()));
        final SignedJWT jws = jwe.getPayload().toSignedJWT();
        if (jws == null || !JWSAlgorithm.RS256.equals(jws.getHeader().getAlgorithm())
            || !jws.verify(new RSASSAVerifier(publicKey.get()))) {
          return rejected("missing or bad signature");
        }
        final JWTClaimsSet claims = jws.getJWTClaimsSet();
        final Date expiry = claims.getExpirationTime();
        if (expiry == null || !expiry.after(new Date())) {
          return rejected("expired");
        }
        if (claims.getSubject() == null) {
          return rejected("no subject");
        }
        final ImmutableMap.Builder<String, Object> custom = ImmutableMap.builder();
        for (final Map.Entry<String, Object> claim : claims.getClaims().entrySet()) {
          if (!JWTClaimsSet.getRegisteredNames().contains(claim.getKey()) && claim.getValue() != null) {
            custom.put(claim);
          }
        }
        return Optional.of(new JwtAuthenticationToken(claims.getSubject(), custom.build(), token));
      } catch (Exception e) {
        return rejected(e.toString());
      }
    };
  }

  private static Optional<JwtAuthenticationToken> rejected(final String reason) {
    LOGGER.debug("JWT rejected: {}", reason);
    return Optional.empty();
  }
}
