/*
 * Bundles a user group with the actions and the roles that are allowed for it. The given immutable
 * sets are stored without copying or null checks, and each getter returns its field unchanged.
 */
package de.braretix.people.application.model;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.model.UserGroupRole;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupDetails {
  private final UserGroupDto _userGroup;

  private final ImmutableSet<Action> _allowedActions;

  private final ImmutableSet<UserGroupRole> _allowedRoles;

  public UserGroupDetails(
      final UserGroupDto userGroup,
      final ImmutableSet<Action> allowedActions,
      final ImmutableSet<UserGroupRole> allowedRoles) {
    // The getters are marked Nonnull, so callers must pass non-null arguments; nothing here
    // replaces null.
    _userGroup = userGroup;
    _allowedActions = allowedActions;
    _allowedRoles = allowedRoles;
  }

  @Nonnull
  public ImmutableSet<Action> getAllowedActions() {
    return _allowedActions;
  }

  @Nonnull
  public UserGroupDto getUserGroup() {
    return _userGroup;
  }

  @Nonnull
  public ImmutableSet<UserGroupRole> getAllowedRoles() {
    return _allowedRoles;
  }
}
