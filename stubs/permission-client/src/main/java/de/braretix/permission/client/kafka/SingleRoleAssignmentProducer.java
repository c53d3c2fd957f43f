// Stand-in for the maker's permission client library: publishes role replacements
// ("whoever holds the holder role also holds the granted role").
package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.function.Predicate;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SingleRoleAssignmentProducer {
  WaitForOffsets addRoleReplacement(Role granted, Role holder);

  WaitForOffsets deleteRoleReplacement(Role granted, Role holder);

  /** Runs the refill; replacements whose granted role matches and that it did not add again are deleted. */
  void republish(Predicate<Role> granted, Runnable refill);

  /** Like {@link #republish} for the replacements that grant a role on an item of the type. */
  void republishForAllItemRoles(String itemType, Runnable refill);
}
