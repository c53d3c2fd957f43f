/*
 * Contract for user-group management: lookup, creation, membership and role changes, renaming,
 * deletion, reindexing and per-tenant all-users groups. TenantConsumer drives the all-users
 * group's lifecycle through createOrGetAllTenantUsersGroup and deleteAllTenantUsersGroup.
 */
package de.braretix.people.business.usergroup;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupService
{
    @Nonnull
    Optional<UserGroupBO> findUserGroup(UserGroupId userGroupId);

    /**
     * Unlike findUserGroup, this method has no empty result, so any reporting of a missing group
     * is up to the implementation.
     */
    @Nonnull
    UserGroupBO getUserGroup(UserGroupId userGroupId);

    @Nonnull
    UserGroupId createUserGroup(String name, ProfileId ownerId, TenantId tenantId);

    /**
     * Takes additions and removals together, so one call applies a whole membership delta.
     */
    void updateMembers(UserGroupId userGroupId, Set<ProfileId> membersToAdd, Set<ProfileId> membersToRemove);

    /**
     * Same delta shape as updateMembers, but the group is found through its tenant rather than by
     * group id.
     */
    void updateAllTenantUsersGroupMembers(TenantId tenantId, Set<ProfileId> membersToAdd, Set<ProfileId> membersToRemove);

    @Nonnull
    Set<ProfileId> getMembersOfGroup(UserGroupId userGroupId);

    /**
     * @return A map from profile ids to the user groups they belong to.
     */
    @Nonnull
    ImmutableSetMultimap<ProfileId, UserGroupId> getUserGroupsForProfile(Set<ProfileId> profileIds);

    void reindexAllGroups();

    void deleteUserGroup(UserGroupId userGroupId);

    void renameUserGroup(UserGroupId userGroupId, String newName);

    /**
     * Remove the profile from all user groups of provided tenants.
     */
    void removeProfileFromUserGroupOfTenants(ProfileId profileId, Set<TenantId> tenantIds);

    void deleteUserGroupPermissionRole(final Role role);

    @Nonnull
    ImmutableTable<UserGroupId, Role, UserGroupRole> getUserGroupRoles(final ImmutableSet<UserGroupId> userGroupIds);

    void setUserGroupRoles(final UserGroupId userGroupId, final Map<Role, UserGroupRole> userGroupRoles);
    @Nonnull
    ImmutableMap<UserGroupId, UserGroupBO> getUserGroups(final Set<UserGroupId> userGroupIds);

    boolean isAvailable();

    /**
     * getAllTenantUsersGroup, unlike this method, has no create step. Only the create and delete
     * variants are called from TenantConsumer.
     */
    @Nonnull
    UserGroupId createOrGetAllTenantUsersGroup(TenantId tenantId);

    @Nonnull
    UserGroupId getAllTenantUsersGroup(TenantId tenantId);

    void deleteAllTenantUsersGroup(TenantId tenantId);

    void migrateAllUsersRole();
}
