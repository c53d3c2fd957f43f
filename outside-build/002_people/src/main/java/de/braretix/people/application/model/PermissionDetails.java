/*
 * Groups three read-only lookup maps that together describe permissions: permission-client roles
 * paired with user-group roles, user groups keyed by id, and permission-view profiles keyed by id.
 * The constructor keeps the given maps as they are, and the ImmutableMap type means their contents
 * cannot change afterwards.
 */
package de.braretix.people.application.model;

import com.google.common.collect.ImmutableMap;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PermissionDetails {
	/**
	 * Each Role key maps to exactly one UserGroupRole, because map keys are unique.
	 */
	private final ImmutableMap<Role, UserGroupRole> _permissions;
	private final ImmutableMap<UserGroupId, UserGroup> _groups;
	private final ImmutableMap<ProfileId, ProfilePermissionModel> _profiles;

	/**
	 * No copying and no null checks happen here, so the caller decides what each map holds.
	 */
	public PermissionDetails(final ImmutableMap<Role, UserGroupRole> permissions,
			final ImmutableMap<UserGroupId, UserGroup> groups,
			final ImmutableMap<ProfileId, ProfilePermissionModel> profiles) {
		_permissions = permissions;
		_groups = groups;
		_profiles = profiles;
	}

	@Nonnull
	public ImmutableMap<Role, UserGroupRole> getPermissions() {
		return _permissions;
	}

	@Nonnull
	public ImmutableMap<UserGroupId, UserGroup> getGroups() {
		return _groups;
	}

	@Nonnull
	public ImmutableMap<ProfileId, ProfilePermissionModel> getProfiles() {
		return _profiles;
	}
}
