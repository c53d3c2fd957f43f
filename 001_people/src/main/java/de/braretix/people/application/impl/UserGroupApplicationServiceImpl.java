/*
 * Application-level access to user groups, where each public method first checks the caller's
 * AuthorizationContext and then delegates to UserGroupService for group data or SolrIntegration
 * for searches and profile lookups. Authorization is enforced by authCtx.check calls that throw,
 * while the private helpers use may and filterRoles to compute what the caller is offered, namely
 * the allowed actions and assignable roles. setUserGroupPermissions reuses getAllowedRoles so that
 * the roles offered in getUserGroupDetails are the same ones it accepts. SCIM-imported groups get
 * special handling in both the action list and deletion, which require SUPERADMIN for delete.
 */
package de.braretix.people.application.impl;

import static de.braretix.people.authorization.models.StaticAction.DELETE;
import static de.braretix.people.authorization.models.StaticAction.MANAGE;
import static de.braretix.people.authorization.models.StaticAction.READ;
import static de.braretix.people.authorization.models.StaticAction.USE;
import static de.braretix.people.authorization.models.StaticAction.WRITE;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.people.application.UserGroupApplicationService;
import de.braretix.people.application.exception.NotInSameTenantException;
import de.braretix.people.application.model.Action;
import de.braretix.people.application.model.PermissionDetails;
import de.braretix.people.application.model.ProfilePermissionModel;
import de.braretix.people.application.model.UserGroupDetails;
import de.braretix.people.application.model.UserGroupDto;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.misc.ImportMethod;
import de.braretix.people.business.search.solr.SolrIntegration;
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.business.usergroup.model.UserGroup;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;
import de.braretix.people.model.UserGroupRole;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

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
	/**
	 * Source of group records, members and role assignments, and the target of every mutating
	 * call.
	 */
	private final UserGroupService _userGroupService;

	/**
	 * Used for paged group search and for resolving profile ids into permission models.
	 */
	private final SolrIntegration _solrIntegration;

	@Autowired
	public UserGroupApplicationServiceImpl(final UserGroupService userGroupService, final SolrIntegration solrIntegration) {
		_userGroupService = userGroupService;
		_solrIntegration = solrIntegration;
	}

	@Override
	public UserGroupDetails getUserGroupDetails(final AuthorizationContext authCtx, final UserGroupId userGroupId) {
		final UserGroup group = _userGroupService.findUserGroup(userGroupId)
				.orElseThrow(() -> new NotFoundException("Could not find user group " + userGroupId, userGroupId.toString()));
		// The group is looked up before the READ check, so an unknown id fails with
		// NotFoundException rather than an authorization error.
		authCtx.check(READ, userGroupId);
		return new UserGroupDetails(toUserGroupDto(group), getAllowedActions(authCtx, group), getAllowedRoles(authCtx, group));
	}


	/**
	 * Roles the caller may assign on this group. Without the group's MANAGE item role the set is
	 * empty. With it, an all-tenant-users or imported group yields only READER, and any other
	 * group yields every UserGroupRole value.
	 */
	@Nonnull
	private ImmutableSet<UserGroupRole> getAllowedRoles(final AuthorizationContext authCtx, final UserGroup userGroup) {
		if (authCtx.may(MANAGE.itemRole(userGroup.getId()))) {
			return userGroup.isAllTenantUsers() || userGroup.isImported() ? ImmutableSet.of(UserGroupRole.READER)
					: ImmutableSet.copyOf(UserGroupRole.values());
		}
		return ImmutableSet.of();
	}

	@Nonnull
	private ImmutableSet<Action> getAllowedActions(final AuthorizationContext authCtx, final UserGroup userGroup) {

		// all available actions on this group
		final ImmutableMap<Role, Action> roleToActionMapping = ImmutableMap.of(
				MANAGE.itemRole(userGroup.getId()), Action.MANAGE,
				DELETE.itemRole(userGroup.getId()), Action.DELETE,
				WRITE.itemRole(userGroup.getId()), Action.WRITE
		);

		// only take those roles that the user really has and convert them into actions
		final ImmutableSet<Role> userRoles = authCtx.filterRoles(roleToActionMapping.keySet());

		// True for every non-SCIM group, and for SCIM groups only when the caller is SUPERADMIN.
		// For example, a caller holding MANAGE and DELETE on a SCIM group without SUPERADMIN ends
		// up with just {MANAGE}.
		final boolean mayDeleteScimGroup = userGroup.getImportMethod() != ImportMethod.SCIM || authCtx.may(Role.SUPERADMIN);

		return userRoles.stream()
				.map(roleToActionMapping::get)
				.filter(Objects::nonNull)
				.filter(action -> action != Action.DELETE || mayDeleteScimGroup)
				.collect(ImmutableSet.toImmutableSet());
	}

	@Override
	@Nonnull
	public PagedResult<UserGroupDto> getUserGroups(final AuthorizationContext authCtx, final TenantId tenantId, final String query, final int offset,
			final int limit) {
		// Tenant-level read is required before searching. The search roles are then handed to Solr
		// together with query and paging, and each hit is mapped into the same DTO shape that
		// toUserGroupDto produces.
		authCtx.check(Role.read(tenantId.asString()));
		// search everything that the user may see in principle
		final ImmutableSet<Role> searchRoles = authCtx.searchRoles();
		return PagedResults.map(
				_solrIntegration.allUserGroups(tenantId, query, searchRoles, offset, limit),
				userGroupSearchModel -> new UserGroupDto(
						userGroupSearchModel.getId(),
						userGroupSearchModel.getName(),
						userGroupSearchModel.getImported(),
						userGroupSearchModel.getAllTenantUsers()
				)
		);
	}

	@Override
	@Nonnull
	public UserGroupId createUserGroup(final AuthorizationContext authCtx, final String name, final TenantId tenantId) {
		// Creating a group needs write permission on the PEOPLE app for the tenant. The caller's
		// profile and tenant membership are forwarded to the group service.
		authCtx.check(Role.writeApp(CoreApp.PEOPLE, tenantId.getId()));
		return _userGroupService.createUserGroup(name, authCtx.getProfileId(), tenantId, authCtx.isMemberOfTenant(tenantId));
	}

	@Override
	public void updateMembers(final AuthorizationContext authCtx, final UserGroupId userGroupId, final Set<ProfileId> membersToAdd, final Set<ProfileId> membersToDelete) {
		authCtx.check(WRITE, userGroupId);
		final UserGroup userGroup = _userGroupService.findUserGroup(userGroupId).orElseThrow(() ->
                new NotFoundException("Could not find user group " + userGroupId, userGroupId.toString()));
		final TenantId tenantId = userGroup.getTenantId();
		// Every profile being added must be readable by the caller. Removed members are covered
		// only by the WRITE check above. An empty add set yields empty role sets here.
		authCtx.check(membersToAdd.stream().map(profileId -> Role.read(profileId.asString())).collect(Collectors.toSet()));
		// This second check pairs the added profiles' permission roles with the role of the
		// group's tenant, not a tenant supplied by the caller.
		authCtx.check(
				membersToAdd.stream().map(ProfileId::asPermissionRole).collect(Collectors.toSet()),
				tenantId.asPermissionRole()
		);
		_userGroupService.updateMembers(userGroupId, membersToAdd, membersToDelete);
	}

	@Override
	public Set<ProfileId> getMembers(AuthorizationContext authCtx, UserGroupId groupId) {
		authCtx.check(READ, groupId);
		return _userGroupService.getMembersOfGroup(groupId);
	}

	@Override
	public void deleteUserGroup(final AuthorizationContext authCtx, final UserGroupId groupId) {
		authCtx.check(DELETE, groupId);
		// The SCIM rule here matches the DELETE filtering in getAllowedActions, so the action list
		// shown to the caller agrees with what this method permits.
		final UserGroup userGroup = _userGroupService.getUserGroup(groupId);
		if (userGroup.getImportMethod() == ImportMethod.SCIM) {
			authCtx.check(Role.SUPERADMIN);
		}
		_userGroupService.deleteUserGroup(groupId);
	}

	@Override
	public void renameUserGroup(final AuthorizationContext authCtx, final UserGroupId groupId, final String name) {
		authCtx.check(MANAGE, groupId);
		_userGroupService.renameUserGroup(groupId, name);
	}

	@Override
	public PermissionDetails getUserGroupPermissions(final AuthorizationContext authCtx, final UserGroupId userGroupId) {
		authCtx.check(READ, userGroupId);
		// Role keys are split by kind. User-group roles are resolved into group DTOs and profile
		// roles into search-backed permission models, while any other role, such as a tenant role,
		// appears only in the raw map. ImmutableMap.toImmutableMap throws IllegalArgumentException
		// if the same key is collected twice.
		final ImmutableMap<Role, UserGroupRole> userGroupPermissions = ImmutableMap.copyOf(_userGroupService.getUserGroupRoles(userGroupId));
		final ImmutableSet<UserGroupId> userGroupRoles = userGroupPermissions.keySet().stream().filter(Role::isUserGroupRole).map(UserGroupId::parse)
				.collect(ImmutableSet.toImmutableSet());
		final ImmutableMap<UserGroupId, UserGroupDto> userGroups = _userGroupService.getUserGroups(userGroupRoles).entrySet().stream()
				.collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, e -> toUserGroupDto(e.getValue())));
		final ImmutableSet<ProfileId> profileIds = userGroupPermissions.keySet().stream().filter(Role::isProfileRole).map(ProfileId::parse)
				.collect(ImmutableSet.toImmutableSet());
		final ImmutableMap<ProfileId, ProfilePermissionModel> profiles = _solrIntegration.getProfiles(profileIds).getRows().stream()
				.collect(ImmutableMap.toImmutableMap(ProfileSearchReadModel::getId, ProfilePermissionModel::fromSearchReadModel));
		return new PermissionDetails(userGroupPermissions, userGroups, profiles);
	}

	@Override
	public void setUserGroupPermissions(final AuthorizationContext authCtx, final UserGroupId groupId, final Map<Role, UserGroupRole> permissions) {
		authCtx.check(MANAGE, groupId);
		final UserGroup userGroup = _userGroupService.findUserGroup(groupId).orElseThrow(() -> new NotFoundException("User group not found.", groupId.asString()));
		// all tenant roles must match the tenant of the group
		if (!permissions.keySet().stream().filter(Role::isTenantRole).allMatch(userGroup.getTenantId().asPermissionRole()::equals)) {
			throw new NotInSameTenantException();
		}
		// all user group roles must be of the same tenant
		final ImmutableSet<UserGroupId> userGroupIdsToCheck = permissions.keySet().stream().filter(Role::isUserGroupRole)
				.map(UserGroupId::parse).collect(ImmutableSet.toImmutableSet());
		// Only groups returned by getUserGroups are compared here, and the first one in another
		// tenant aborts the update.
		_userGroupService.getUserGroups(userGroupIdsToCheck).values().forEach(userGroupToCheck -> {
			if (!userGroupToCheck.getTenantId().equals(userGroup.getTenantId())) {
				throw new NotInSameTenantException();
			}
		});
		// check allowed roles for group
		final ImmutableSet<UserGroupRole> allowedRoles = getAllowedRoles(authCtx, userGroup);
		// For example, on an imported group the only allowed value is READER, so a map containing
		// any other UserGroupRole is rejected.
		if (!allowedRoles.containsAll(permissions.values())) {
			throw new IllegalArgumentException(String.format("One of provided roles %s is not allowed for group %s", permissions.values(), groupId));
		}
		// check whether user may interact with any user groups that are assigned to the group for which permissions are changed
		// i.e. READ for all newly assigned user groups
		final ImmutableSet<UserGroupId> oldUserGroupRoles = _userGroupService.getUserGroupRoles(groupId).keySet().stream().filter(Role::isUserGroupRole)
				.map(UserGroupId::parse).collect(ImmutableSet.toImmutableSet());
		// Groups that were already assigned before this call need no new READ check. Only
		// references that appear for the first time are checked.
		final Set<UserGroupId> filteredUserGroupIds = Sets.filter(userGroupIdsToCheck, userGroupId -> !oldUserGroupRoles.contains(userGroupId));
		filteredUserGroupIds.forEach(userGroupId -> authCtx.check(READ, userGroupId));
		// check that user can interact with assigned tenant
		final ImmutableSet<Role> userRoles = ImmutableSet.copyOf(permissions.keySet());
		authCtx.check(userRoles, Role.read(userGroup.getTenantId().asString()));
		_userGroupService.setUserGroupRoles(groupId, permissions);
	}

	@Override
	public Optional<UserGroupDto> getAllTenantUsersGroup(final AuthorizationContext authCtx, final TenantId tenantId,
			final Boolean mayInteract) {
		final UserGroupId allTenantUsersGroup = _userGroupService.getAllTenantUsersGroupId(tenantId);
		// mayInteract is unboxed here, so a null value throws NullPointerException. True requires
		// both USE and READ on the tenant's all-users group, false only READ.
		final Set<Role> rolesToCheck = mayInteract ? Set.of(USE.itemRole(allTenantUsersGroup), READ.itemRole(allTenantUsersGroup))
				: Set.of(READ.itemRole(allTenantUsersGroup));
		if (authCtx.mayAll(rolesToCheck)) {
			// Also empty when the caller has the roles but the group record cannot be found.
			return _userGroupService.findUserGroup(allTenantUsersGroup).map(UserGroupApplicationServiceImpl::toUserGroupDto);
		}
		return Optional.empty();
	}

	/**
	 * Package-visible converter that keeps id, name, the imported flag and the all-tenant-users
	 * flag, the same fields that the search mapping in getUserGroups fills.
	 */
	@Nonnull
	static UserGroupDto toUserGroupDto(final UserGroup userGroup) {
		return new UserGroupDto(
				userGroup.getId(),
				userGroup.getName(),
				userGroup.isImported(),
				userGroup.isAllTenantUsers()
		);
	}

}
