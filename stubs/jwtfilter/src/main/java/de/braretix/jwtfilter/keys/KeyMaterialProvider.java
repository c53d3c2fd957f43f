// Stand-in for the maker's JWT filter library: supplies raw key bytes (DER), empty when not configured.
package de.braretix.jwtfilter.keys;

import java.util.Optional;

@FunctionalInterface
public interface KeyMaterialProvider {
  Optional<byte[]> getKeyMaterial();
}
