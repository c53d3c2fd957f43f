/*
 * Bundles a UserGroup with the set of actions and the set of user-group roles allowed for it. The
 * caller supplies each part, and ImmutableSet ensures the sets contain no duplicates and cannot be
 * changed afterwards.
 */
package de.braretix.people.application.model;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.usergroup.UserGroupRole;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupDetails {
	private final UserGroup _userGroup;
	private final ImmutableSet<Action> _allowedActions;
	private final ImmutableSet<UserGroupRole> _allowedRoles;

	/**
	 * Nothing here checks that the actions or roles fit the group. Whatever sets the caller
	 * passes, including empty ones, are returned unchanged by the getters.
	 */
	public UserGroupDetails(final UserGroup userGroup,
			final ImmutableSet<Action> allowedActions,
			final ImmutableSet<UserGroupRole> allowedRoles) {
		_userGroup = userGroup;
		_allowedActions = allowedActions;
		_allowedRoles = allowedRoles;
	}

	@Nonnull
	public ImmutableSet<Action> getAllowedActions() {
		return _allowedActions;
	}

	@Nonnull
	public UserGroup getUserGroup() {
		return _userGroup;
	}

	@Nonnull
	public ImmutableSet<UserGroupRole> getAllowedRoles() {
		return _allowedRoles;
	}
}
