/*
 * Persistence contract for user groups. It covers creating ordinary, imported and tenant-wide
 * groups, membership changes, lookups, renames, deletion, bulk iteration, and the mapping of
 * permission roles to per-group access levels. Single lookups and one of the create methods are
 * marked @CheckForNull, while the set, map and table queries are @Nonnull.
 */
package de.braretix.people.domain.usergroup;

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
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupRepository {

    /**
     * May return null, so callers must check.
     */
    @CheckForNull
    UserGroupBO getUserGroup(UserGroupId userGroupId);

    /**
     * The caller supplies the id, unlike createUserGroup, which takes none and returns one.
     */
    @Nonnull
    UserGroupId createImportedUserGroup(UserGroupId userGroupId, String name, TenantId tenantId);

    @Nonnull
    UserGroupId createUserGroup(String name, ProfileId creator, TenantId tenantId);

    /**
     * The only create method whose result may be null.
     */
    @CheckForNull
    UserGroupId createTenantUserGroup(String name, TenantId tenantId);

    void addMembersToGroup(UserGroupId userGroupId, Set<ProfileId> profileIds);

    void removeMembersFromGroup(UserGroupId userGroupId, Set<ProfileId> profileIds);

    @Nonnull
    Set<ProfileId> getMembersOfGroup(UserGroupId userGroupId);

    @Nonnull
    ImmutableSetMultimap<ProfileId, UserGroupId> getUserGroupsForProfiles(Set<ProfileId> profileIds);

    int forAllUserGroups(Consumer<UserGroupBO> consumer);

    int forAllUserGroupMemberships(BiConsumer<UserGroupId, ProfileId> userGroupIdProfileIdBiConsumer);

    void deleteUserGroup(UserGroupId userGroupId);

    void renameUserGroup(UserGroupId userGroupId, String newGroupName);

    @Nonnull
    ImmutableSet<UserGroupId> getUserGroupsToRemoveForProfile(ProfileId profileId, Set<TenantId> tenantIds);

    /**
     * Row key is the group, column key is the permission role, and the cell holds the
     * UserGroupRole that role has on that group.
     */
    @Nonnull
    ImmutableTable<UserGroupId, Role, UserGroupRole> getUserGroupRoles(ImmutableSet<UserGroupId> userGroupIds);

    /**
     * Maps each permission role to its access level on this one group, the same pairs as one row
     * of getUserGroupRoles.
     */
    void setUserGroupRoles(UserGroupId userGroupId, Map<Role, UserGroupRole> rolesMappings);

    @Nonnull
    ImmutableSet<UserGroupId> getUserGroupIdsWithPermissionRole(Role role);

    @Nonnull
    ImmutableMap<UserGroupId, UserGroupBO> getUserGroups(final Set<UserGroupId> userGroupIds);

    void updateUserGroup(final UserGroupId id, final String name, final TenantId tenantId);

    /**
     * May return null, so callers must check before using the id.
     */
    @CheckForNull
    UserGroupId getAllTenantUsersGroupId(TenantId tenantId);

    /**
     * The source role (the tenant's) comes first and the target role (the all-users group's)
     * second. Both are Role, so a swap still compiles.
     */
    void migrateTenantRole(final Role tenantRole, final Role allUsersRole);

    @Nonnull
    ImmutableSet<TenantId> getTenantIdsFromRole();
}
