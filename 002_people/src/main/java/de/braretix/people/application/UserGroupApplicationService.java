/*
 * Declares the user-group operations offered to callers: reading a group's details, listing a
 * tenant's groups, creating, renaming and deleting groups, changing members, and reading or
 * replacing the roles granted on a group. Every method takes an AuthorizationContext as its first
 * argument, which carries the caller's identity and rights.
 */
package de.braretix.people.application;

import de.braretix.people.application.model.PermissionDetails;
import de.braretix.people.application.model.UserGroupDetails;
import de.braretix.people.application.model.UserGroupDto;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;
import de.braretix.people.model.UserGroupRole;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupApplicationService {

	/**
	 * NotFoundException when the group does not exist. The details carry the caller's allowed
	 * actions and grantable roles.
	 */
	@Nonnull UserGroupDetails getUserGroupDetails(AuthorizationContext authCtx,
		UserGroupId userGroupId);

	/**
	 * Returns one page of a tenant's groups matching query, with from and size choosing the
	 * window.
	 */
	@Nonnull PagedResult<UserGroupDto> getUserGroups(AuthorizationContext authCtx, TenantId tenantId,
		String query, int from, int size);

	@Nonnull UserGroupId createUserGroup(AuthorizationContext authCtx, String name,
		TenantId tenantId);

	/**
	 * Adds and removes members in one call, so both sets are applied together.
	 */
	void updateMembers(AuthorizationContext authCtx, UserGroupId userGroupId,
		Set<ProfileId> membersToAdd, Set<ProfileId> membersToDelete);

	@Nonnull Set<ProfileId> getMembers(AuthorizationContext authCtx, UserGroupId groupId);

	void deleteUserGroup(AuthorizationContext authCtx, UserGroupId groupId);

	void renameUserGroup(AuthorizationContext authCtx, UserGroupId groupId, String name);

	@Nonnull PermissionDetails getUserGroupPermissions(
		AuthorizationContext authCtx, UserGroupId userGroupId);

	/**
	 * The map pairs each grantee role with the UserGroupRole it should hold on the group.
	 */
	void setUserGroupPermissions(AuthorizationContext authCtx, UserGroupId groupId,
		Map<Role, UserGroupRole> permissions);

	/**
	 * mayInteract chooses how much access to the tenant-wide group the caller must have for it to
	 * be returned.
	 */
	@Nonnull Optional<UserGroupDto> getAllTenantUsersGroup(AuthorizationContext authCtx,
		TenantId tenantId, Boolean mayInteract);

}
