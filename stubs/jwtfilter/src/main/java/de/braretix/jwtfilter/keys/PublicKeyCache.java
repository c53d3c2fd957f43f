// Stand-in for the maker's JWT filter library: the RSA key pair for tokens, decoded lazily on first
// use (private key PKCS#8 DER, public key X.509 DER).
package de.braretix.jwtfilter.keys;

import com.google.common.base.Suppliers;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class PublicKeyCache {

  private final Supplier<Optional<RSAPrivateKey>> _privateKey;
  private final Supplier<Optional<RSAPublicKey>> _publicKey;

  public PublicKeyCache(final KeyMaterialProvider privateKey, final KeyMaterialProvider publicKey) {
    // A failure (bad key bytes) is not memoized, so it is retried on the next call.
    _privateKey = Suppliers.memoize(() -> load(privateKey, PKCS8EncodedKeySpec::new, RSAPrivateKey.class));
    _publicKey = Suppliers.memoize(() -> load(publicKey, X509EncodedKeySpec::new, RSAPublicKey.class));
  }

  public Optional<RSAPrivateKey> getPrivateKey() {
    return _privateKey.get();
  }

  public Optional<RSAPublicKey> getPublicKey() {
    return _publicKey.get();
  }

  private static <T> Optional<T> load(
      final KeyMaterialProvider provider, final Function<byte[], KeySpec> spec, final Class<T> type) {
    return provider.getKeyMaterial().map(bytes -> {
      try {
        final KeyFactory factory = KeyFactory.getInstance("RSA");
        final KeySpec keySpec = spec.apply(bytes);
        return type.cast(keySpec instanceof PKCS8EncodedKeySpec
            ? factory.generatePrivate(keySpec) : factory.generatePublic(keySpec));
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Invalid RSA key material", e);
      }
    });
  }
}
