/*
 * Builds the JWT verifier, and the request filter that uses it, from two base64-encoded keys held
 * in the Spring Environment under jwt.privateKey and jwt.publicKey. Both keys go into one
 * PublicKeyCache, the verifier is built on that cache, and Spring then passes the verifier bean
 * into the filter bean method.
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
public class JwtConfig
{
    private static final String ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY  = "jwt.publicKey";
    private static final String ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "jwt.privateKey";

    private final PublicKeyCache _publicKeyCache;

    public JwtConfig(final Environment environment)
    {
        // The lambdas read the property each time the cache asks for key material, not once here;
        // an unset property yields an empty Optional rather than an error.
        final KeyMaterialProvider privKeyProvider =
            () -> Optional.ofNullable(environment.getProperty(JwtConfig.ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
                              .map(JwtConfig::base64Decode);

        final KeyMaterialProvider pubKeyProvider =
            () -> Optional.ofNullable(environment.getProperty(JwtConfig.ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
                              .map(JwtConfig::base64Decode);

        this._publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
    }

    @Nonnull
    private static byte[] base64Decode(final String base64Key)
    {
        // The basic decoder rejects line breaks and other characters outside the base64 alphabet
        // with IllegalArgumentException, so a key stored with wrapped lines fails when it is read.
        return Base64.getDecoder().decode(base64Key);
    }

    @Bean
    @Nonnull
    public JwtVerifier jwtVerifier()
    {
        return JwtVerifiers.createEncryptedTokenVerifier(this._publicKeyCache);
    }

    @Bean
    @Nonnull
    public JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter(final JwtVerifier jwtVerifier)
    {
        return new JwtAuthenticationProcessingFilter(jwtVerifier);
    }

}
