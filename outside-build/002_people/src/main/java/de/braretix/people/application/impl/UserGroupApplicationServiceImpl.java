/*
 * Implements the user-group operations as a Spring service that tests the caller's rights through
 * the AuthorizationContext and hands storage work to UserGroupService and search-backed reads to
 * SearchReadService. Every public method except getAllTenantUsersGroup starts with an
 * authCtx.check call before it reads or changes data. Domain UserGroupBO objects are turned into
 * UserGroup views by toUserGroup. getAllowedRoles is shared by the details view and
 * setUserGroupPermissions, so the roles offered to a caller are the same set accepted when grants
 * are saved.
 */
package de.braretix.people.application.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.people.application.UserGroupApplicationService;
import de.braretix.people.application.exception.NotInSameTenantException;
import de.braretix.people.application.model.Action;
import de.braretix.people.application.model.PermissionDetails;
import de.braretix.people.application.model.ProfilePermissionModel;
import de.braretix.people.application.model.UserGroup;
import de.braretix.people.application.model.UserGroupDetails;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.people.domain.search.SearchReadService;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.stream.EntryCollectors;
import de.braretix.toolbox.stream.EntryStream;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class UserGroupApplicationServiceImpl implements UserGroupApplicationService {

	private final UserGroupService _userGroupService;
	private final SearchReadService _searchReadService;

	@Autowired
	public UserGroupApplicationServiceImpl(
			final UserGroupService userGroupService,
			final SearchReadService searchReadService) {
		_userGroupService = userGroupService;
		_searchReadService = searchReadService;
	}

	@Override
	public Optional<UserGroupDetails> getUserGroupDetails(
			final AuthorizationContext authCtx,
			final UserGroupId userGroupId) {
		// Checked before the lookup, so the permission is tested even for an id that has no stored
		// group.
		authCtx.check(StaticAction.READ, userGroupId);
		// A missing group yields an empty Optional rather than an exception; actions and roles are
		// only worked out when the group is found.
		return _userGroupService.findUserGroup(userGroupId)
				.map(userGroup -> new UserGroupDetails(
					toUserGroup(userGroup),
					getAllowedActions(authCtx, userGroupId),
					getAllowedRoles(authCtx, userGroup)));
	}

	@Nonnull
	private ImmutableSet<UserGroupRole> getAllowedRoles(
			final AuthorizationContext authCtx,
			final UserGroupBO userGroup) {
		// Without the MANAGE role on this group the caller may grant nothing, so the empty set is
		// returned.
		if (!authCtx.may(StaticAction.MANAGE.itemRole(userGroup.getId())))
			return ImmutableSet.of();
		// The all-tenant-users group and imported groups offer only READER; every other group
		// offers all UserGroupRole values, e.g. a manager of an imported group gets {READER}.
		return userGroup.isAllTenantUsers() || userGroup.isImported()
				? ImmutableSet.of(UserGroupRole.READER)
				: ImmutableSet.copyOf(UserGroupRole.values());
	}

	@Nonnull
	private ImmutableSet<Action> getAllowedActions(
			final AuthorizationContext authCtx,
			final UserGroupId userGroupId) {
		// Maps each item role on this group to the action it unlocks.
		final ImmutableMap<Role, Action> roleToActionMapping = ImmutableMap.of(
				StaticAction.MANAGE.itemRole(userGroupId), Action.MANAGE,
				StaticAction.DELETE.itemRole(userGroupId), Action.DELETE,
				StaticAction.WRITE.itemRole(userGroupId), Action.WRITE);
		// Only the roles returned by filterRoles are mapped; if it returns the WRITE and DELETE
		// roles, the result is {WRITE, DELETE}.
		final ImmutableSet<Role> userRoles = authCtx.filterRoles(roleToActionMapping.keySet());
		return userRoles
			.stream()
			.map(roleToActionMapping::get)
			.filter(Objects::nonNull)
			.collect(ImmutableSet.toImmutableSet());
	}

	@Override
	@Nonnull
	public PagedResult<UserGroup> getUserGroups(final AuthorizationContext authCtx,
			final TenantId tenantId,
			final String query,
			final int from,
			final int size) {
		// Read access on the tenant is required to list; the caller's search roles go to
		// allUserGroups together with the query and paging window.
		authCtx.check(Role.read(tenantId.asString()));
		final ImmutableSet<Role> searchRoles = authCtx.searchRoles();

		// Each search row becomes a UserGroup with id, name and the imported and all-tenant-users
		// flags.
		return PagedResults.map(
			_searchReadService.allUserGroups(tenantId, query, searchRoles, from, size),
				userGroupSearchModel -> new UserGroup(
					userGroupSearchModel.getId(),
					userGroupSearchModel.getName(),
					userGroupSearchModel.isImported(),
					userGroupSearchModel.isAllTenantUsers()));
	}

	@Override
	@Nonnull
	public UserGroupId createUserGroup(final AuthorizationContext authCtx,
			final String name,
			final TenantId tenantId) {
		// Creating needs write access to the people app in this tenant; the caller's profile id is
		// passed to the service along with the name.
		authCtx.check(Role.writeApp(CoreApp.PEOPLE, tenantId.getId()));
		return _userGroupService.createUserGroup(name, authCtx.getProfileId(), tenantId);
	}

	@Override
	public void updateMembers(final AuthorizationContext authCtx,
			final UserGroupId userGroupId,
			final Set<ProfileId> membersToAdd,
			final Set<ProfileId> membersToDelete) {
		// WRITE on the group is checked before it is loaded, and the tenant used below comes from
		// the stored group, not from a caller argument.
		authCtx.check(StaticAction.WRITE, userGroupId);

		final UserGroupBO userGroup = _userGroupService
			.findUserGroup(userGroupId)
			.orElseThrow(() -> {
				return new NotFoundException("Could not find user group " + userGroupId, userGroupId.toString());
			});
		final TenantId tenantId = userGroup.getTenantId();
		// The caller must hold read access on every profile being added; profiles being removed
		// are not checked, and an empty add set yields an empty set to check.
		authCtx.check(
			membersToAdd.stream()
				.map(profileId -> Role.read(profileId.asString()))
				.collect(Collectors.toSet()));
		// The added profiles' permission roles are checked together with the stored group's tenant
		// role.
		authCtx.check(
			membersToAdd.stream()
				.map(ProfileId::asPermissionRole)
				.collect(Collectors.toSet()),
			tenantId.asPermissionRole());

		// Additions and removals are applied in a single service call after all checks.
		_userGroupService.updateMembers(userGroupId, membersToAdd, membersToDelete);
	}

	@Override
	public void deleteUserGroup(final AuthorizationContext authCtx,
			final UserGroupId groupId) {
		// Deleting needs DELETE and renaming needs MANAGE; neither method loads the group first.
		authCtx.check(StaticAction.DELETE, groupId);
		_userGroupService.deleteUserGroup(groupId);
	}

	@Override
	public void renameUserGroup(final AuthorizationContext authCtx,
			final UserGroupId groupId,
			final String name) {
		authCtx.check(StaticAction.MANAGE, groupId);
		_userGroupService.renameUserGroup(groupId, name);
	}

	@Override
	public PermissionDetails getUserGroupPermissions(final AuthorizationContext authCtx,
			final UserGroupId userGroupId) {
		authCtx.check(StaticAction.READ, userGroupId);

		// Takes this group's row of the role table: a map from each grantee Role to the
		// UserGroupRole it holds.
		final ImmutableMap<Role, UserGroupRole> userGroupPermissions =
				_userGroupService.getUserGroupRoles(ImmutableSet.of(userGroupId)).row(userGroupId);

		// Grantees that are user groups are resolved to UserGroup views, and profile grantees
		// below to ProfilePermissionModel entries, so the result carries names alongside the raw
		// grants.
		final ImmutableSet<UserGroupId> userGroupRoles = userGroupPermissions.keySet().stream()
				.filter(Role::isUserGroupRole)
				.map(UserGroupId::parse)
				.collect(ImmutableSet.toImmutableSet());
		final ImmutableMap<UserGroupId, UserGroup> userGroups =
					EntryStream.from(_userGroupService.getUserGroups(userGroupRoles))
					.mapValue(UserGroupApplicationServiceImpl::toUserGroup)
					.collect(EntryCollectors.toImmutableMap());

		final ImmutableSet<ProfileId> profileIds = userGroupPermissions.keySet().stream()
				.filter(Role::isProfileRole)
				.map(ProfileId::parse)
				.collect(ImmutableSet.toImmutableSet());
		// Guava's toImmutableMap throws if two rows share a profile id.
		final ImmutableMap<ProfileId, ProfilePermissionModel> profiles = _searchReadService
				.getProfiles(profileIds)
				.getRows()
				.stream()
				.collect(ImmutableMap.toImmutableMap(
					ProfileSearchReadModel::getId,
					ProfilePermissionModel::fromSearchReadModel));

		return new PermissionDetails(userGroupPermissions, userGroups, profiles);
	}

	@Override
	public void setUserGroupPermissions(
			final AuthorizationContext authCtx,
			final UserGroupId groupId,
			final Map<Role, UserGroupRole> permissions) {
		// MANAGE is required both to change grants and, through getAllowedRoles, to be offered any
		// role at all.
		authCtx.check(StaticAction.MANAGE, groupId);

		final UserGroupBO userGroup = _userGroupService
				.findUserGroup(groupId)
				.orElseThrow(() -> new NotFoundException(
						"User group not found.", groupId.asString()));

		// Every tenant-type grantee must be this group's own tenant role; non-tenant roles are
		// filtered out first, and an empty map passes allMatch.
		if (!permissions.keySet().stream()
				.filter(Role::isTenantRole)
				.allMatch(userGroup.getTenantId().asPermissionRole()::equals))
			throw new NotInSameTenantException();

		final ImmutableSet<UserGroupId> userGroupIdsToCheck = permissions.keySet().stream()
				.filter(Role::isUserGroupRole)
				.map(UserGroupId::parse)
				.collect(ImmutableSet.toImmutableSet());

		// Only groups returned by getUserGroups are compared, and each must belong to the target
		// group's tenant.
		_userGroupService.getUserGroups(userGroupIdsToCheck).values()
				.forEach(userGroupToCheck -> {
					if (!userGroupToCheck.getTenantId().equals(userGroup.getTenantId()))
						throw new NotInSameTenantException();
				});

		// Each granted UserGroupRole must be in the allowed set, so on an imported group any role
		// other than READER is rejected.
		final ImmutableSet<UserGroupRole> allowedRoles = getAllowedRoles(authCtx, userGroup);
		if (!allowedRoles.containsAll(permissions.values()))
			throw new IllegalArgumentException(String.format(
					"One of provided roles %s is not allowed for group %s", permissions.values(), groupId));

		// Reads the group grantees stored before this change, so they can be told apart from the
		// new ones.
		final ImmutableSet<UserGroupId> oldUserGroupRoles = _userGroupService
				.getUserGroupRoles(ImmutableSet.of(groupId)).row(groupId)
				.keySet().stream()
				.filter(Role::isUserGroupRole)
				.map(UserGroupId::parse)
				.collect(ImmutableSet.toImmutableSet());

		// only newly granted user groups need a read check
		final Set<UserGroupId> filteredUserGroupIds = Sets.filter(
				userGroupIdsToCheck,
				userGroupId -> !oldUserGroupRoles.contains(userGroupId));

		// Sets.filter gives a live view of userGroupIdsToCheck; with grantees {A, B} where A was
		// already granted, only B is checked for READ.
		filteredUserGroupIds.forEach(userGroupId ->
				authCtx.check(StaticAction.READ, userGroupId));

		// All grantee roles, including profiles and tenants, are checked together with the
		// tenant's read role.
		final ImmutableSet<Role> userRoles = ImmutableSet.copyOf(permissions.keySet());
		authCtx.check(userRoles, Role.read(userGroup.getTenantId().asString()));

		// The map is passed on as given only after the tenant, role and read checks.
		_userGroupService.setUserGroupRoles(groupId, permissions);
	}

	@Override
	public Optional<UserGroup> getAllTenantUsersGroup(
			final AuthorizationContext authCtx,
			final TenantId tenantId,
			final Boolean mayInteract) {
		// The id is looked up with no prior check; access is then decided by mayAll, and a caller
		// lacking it gets an empty Optional instead of an exception.
		final UserGroupId allTenantUsersGroup = _userGroupService.getAllTenantUsersGroup(tenantId);

		// True needs both USE and READ on the group; false needs READ alone.
		final Set<Role> rolesToCheck = mayInteract
				? Set.of(
				StaticAction.USE.itemRole(allTenantUsersGroup),
				StaticAction.READ.itemRole(allTenantUsersGroup))
				: Set.of(
				StaticAction.READ.itemRole(allTenantUsersGroup));

		if (authCtx.mayAll(rolesToCheck)) {
			return _userGroupService
					.findUserGroup(allTenantUsersGroup)
					.map(UserGroupApplicationServiceImpl::toUserGroup);
		} else {
			return Optional.empty();
		}
	}

	@Nonnull
	static UserGroup toUserGroup(final UserGroupBO userGroup) {
		return new UserGroup(userGroup.getId(),
				userGroup.getName(),
				userGroup.isImported(),
				userGroup.isAllTenantUsers());
	}

}
