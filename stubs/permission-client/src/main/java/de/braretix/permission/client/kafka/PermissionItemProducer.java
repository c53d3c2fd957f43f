// Stand-in for the maker's permission client library: publishes the items permissions refer to.
package de.braretix.permission.client.kafka;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface PermissionItemProducer {
  WaitForOffsets publishItem(String itemId, Optional<String> parent, @Nullable String parameter);

  WaitForOffsets publishDeletedItem(String itemId);

  /** Runs the refill; items of the type that it did not publish again are deleted. */
  void republish(String itemType, Runnable refill);
}
