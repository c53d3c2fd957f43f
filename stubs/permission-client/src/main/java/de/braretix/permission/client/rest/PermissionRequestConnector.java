// Stand-in for the maker's permission client library: questions to the permission service.
package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Collection;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface PermissionRequestConnector {
  /** For each role to check: OK if one of the subjects reaches it, NOT_FOUND if its item is unknown, else NOT_ALLOWED. */
  ImmutableMap<Role, AuthorizationResult> hasRoles(Set<Role> toCheck, Set<Role> subjects);

  /** The roles to check that one of the subjects reaches. */
  ImmutableSet<Role> filterRoles(Iterable<Role> toCheck, Set<Role> subjects);

  /** The subject-like (non-item) roles the subject reaches, itself included: match them against {@link #visibility}. */
  ImmutableSet<Role> searchRoles(Role subject);

  /** Per item id, the nearest non-item roles from which READ on the item is reachable (an empty set if none). */
  ImmutableSetMultimap<String, Role> visibility(Collection<String> itemIds);
}
