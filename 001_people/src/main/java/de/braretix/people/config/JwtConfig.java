/*
 * Builds the JWT verification chain for the web layer. The constructor wraps the private-key and
 * public-key environment properties as key providers that Base64-decode their value, and hands
 * both to one shared key cache. That cache backs the encrypted-token verifier bean, which Spring
 * then injects into the authentication filter bean.
 */
package de.braretix.people.config;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.keys.KeyMaterialProvider;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ParametersAreNonnullByDefault
public class JwtConfig {

  private static final String ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY =
      "just.common.jwt.publicKey";

  private static final String ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY =
      "just.common.jwt.privateKey";

  private final PublicKeyCache _publicKeyCache;

  public JwtConfig(Environment environment) {
    // The lambda reads the property each time the provider is invoked, not at construction; an
    // absent property gives an empty Optional, while a malformed Base64 value makes the decoder
    // throw IllegalArgumentException at that call.
    final KeyMaterialProvider privKeyProvider =
        () -> Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
            .map(JwtConfig::base64Decode);

    final KeyMaterialProvider pubKeyProvider =
        () -> Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
            .map(JwtConfig::base64Decode);

    _publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
  }

  @Nonnull
  private static byte[] base64Decode(final String base64Key) {
    // Uses the basic decoder, so URL-safe characters such as '-' or '_' and embedded line breaks
    // are rejected.
    return Base64.getDecoder().decode(base64Key);
  }

  /**
   * Provides a {@link JwtVerifier} for encrypted tokens, backed by the configured key material.
   */
  @Bean
  @Nonnull
  public JwtVerifier jwtVerifier() {
    return JwtVerifiers.createEncryptedTokenVerifier(_publicKeyCache);
  }

  /**
   * A filter to process JWT tokens
   */
  @Bean
  @Nonnull
  public JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter(
      final JwtVerifier jwtVerifier) {
    // Spring passes in the verifier bean defined above.
    return new JwtAuthenticationProcessingFilter(jwtVerifier);
  }
}
