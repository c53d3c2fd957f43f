/*
 * Persists user groups, their memberships and their role assignments by delegating to
 * UserGroupMapper statements. Reads over id sets go through DAOSupport, which feeds the mapper's
 * IN-list queries and collects the rows into Guava maps, multimaps or tables. Writes that need
 * several statements run inside one TransactionSupport block so they take effect together. The
 * class keeps no state beyond its three injected collaborators.
 */
package de.braretix.people.domain.impl.usergroup;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.people.domain.transaction.TransactionSupport;
import de.braretix.people.domain.usergroup.UserGroupRepository;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Actual implementation of the {@link UserGroupRepository}.
 */
@ParametersAreNonnullByDefault
@Repository
public class UserGroupRepositoryImpl implements UserGroupRepository {

  private final UserGroupMapper _mapper;

  /**
   * Runs the batched id queries and streams whole tables through result handlers.
   */
  private final DAOSupport _daoSupport;

  /**
   * Groups several mapper calls into one transaction where a method replaces or migrates rows.
   */
  private final TransactionSupport _transactionSupport;

  /**
   * Constructor for Spring injection.
   *
   * @param mapper the UserGroupMapper to be injected
   *
   * @param daoSupport the DAOSupport to be injected
   *
   * @param transactionSupport the TransactionSupport to be injected
   */
  @Autowired
  public UserGroupRepositoryImpl(final UserGroupMapper mapper,
                                 final DAOSupport daoSupport,
                                 final TransactionSupport transactionSupport) {
    _mapper = mapper;
    _daoSupport = daoSupport;
    _transactionSupport = transactionSupport;
  }

  @Override
  public UserGroupBO getUserGroup(final UserGroupId userGroupId) {
    // Reuses the batch lookup. An unknown id has no entry in the returned ImmutableMap, so get
    // yields null.
    return getUserGroups(ImmutableSet.of(userGroupId))
        .get(userGroupId);
  }

  @Override
  public UserGroupId createImportedUserGroup(final UserGroupId userGroupId,
                                             final String name,
                                             final TenantId tenantId) {
    // Imported groups have no creator and their imported flag is true. The insert always sets
    // all_tenant_users to false.
    _mapper.createUserGroup(userGroupId, null, name, tenantId, true);
    return userGroupId;
  }

  @Override
  public UserGroupId createUserGroup(final String name,
                                     final ProfileId creator,
                                     final TenantId tenantId) {
    // The id is generated here, so the caller gets it without reading it back.
    UserGroupId userGroupId = new UserGroupId(UUID.randomUUID());
    _mapper.createUserGroup(userGroupId, creator, name, tenantId, false);
    return userGroupId;
  }

  @Override
  public synchronized UserGroupId createTenantUserGroup(final String name,
                                                        final TenantId tenantId) {
    // If the tenant already has an all-tenant-users group, the guarded insert adds no row and this
    // fresh id is discarded. For example, a second call for the same tenant returns the first
    // group's id, not this one.
    UserGroupId userGroupId = new UserGroupId(UUID.randomUUID());
    _mapper.createAllTenantUsersGroup(userGroupId, name, tenantId);
    // Reading the id back returns whichever group exists after the insert. It is null only if no
    // row exists.
    return _mapper.getTenantUserGroup(tenantId);
  }

  @Override
  public void addMembersToGroup(final UserGroupId userGroupId,
                                final Set<ProfileId> members) {
    // One insert per member. An existing membership is skipped by the mapper's NOT EXISTS guard,
    // and an empty set does nothing. The loop is not wrapped in a transaction, so members inserted
    // before a failure stay.
    for (ProfileId m : members) {
      _mapper.addMemberToGroup(userGroupId, m);
    }
  }

  @Override
  public void removeMembersFromGroup(final UserGroupId userGroupId,
                                     final Set<ProfileId> members) {
    // Removing a profile that is not a member deletes zero rows.
    for (ProfileId m : members) {
      _mapper.removeMemberFromGroup(userGroupId, m);
    }
  }

  @Override
  public Set<ProfileId> getMembersOfGroup(final UserGroupId userGroupId) {
    return _mapper.getMembersOfGroup(userGroupId);
  }

  @Override
  public ImmutableSetMultimap<ProfileId, UserGroupId> getUserGroupsForProfiles(
      final Set<ProfileId> profileIds) {
    // Profiles that belong to no group are absent from the multimap.
    return _daoSupport.partition(profileIds)
        .asSetMultimap(_mapper::getUserGroupsForProfiles);
  }

  @Override
  public int forAllUserGroups(final Consumer<UserGroupBO> userGroupConsumer) {
    return _daoSupport.forAll(userGroupConsumer, _mapper::forAllUserGroups);
  }

  @Override
  public int forAllUserGroupMemberships(
      final BiConsumer<UserGroupId, ProfileId> membershipConsumer) {
    // Unpacks each pair row into the two-argument consumer.
    return _daoSupport.forAll(
        membership -> membershipConsumer
            .accept(membership.getUserGroupId(), membership.getProfileId()),
        _mapper::forAllUserGroupMemberships);
  }

  @Override
  public void deleteUserGroup(final UserGroupId groupId) {
    _mapper.deleteUserGroup(groupId);
  }

  @Override
  public void renameUserGroup(final UserGroupId groupId, final String name) {
    _mapper.renameUserGroup(groupId, name);
  }

  @Override
  public ImmutableSet<UserGroupId> getUserGroupsToRemoveForProfile(final ProfileId id,
                                                        final Set<TenantId> tenantIds) {
    // without any remaining tenant, all user groups of the profile are returned
    if (tenantIds.isEmpty()) {
      // This branch keeps the mapper's NOT IN list from being empty. The multimap's get returns an
      // empty set when the profile has no groups.
      return _daoSupport.partition(ImmutableSet.of(id))
          .asSetMultimap(_mapper::getUserGroupsForProfiles).get(id);
    }

    return ImmutableSet.copyOf(_mapper.getUserGroupsToRemoveForProfile(id, tenantIds));
  }

  @Override
  public ImmutableTable<UserGroupId, Role, UserGroupRole> getUserGroupRoles(
      final ImmutableSet<UserGroupId> userGroupIds) {
    // Rows are group ids, columns are roles and values are user group roles, matching the
    // row/col/value result properties.
    return _daoSupport.partition(userGroupIds).asTable(_mapper::getUserGroupRoles);
  }

  @Override
  public void setUserGroupRoles(final UserGroupId groupId,
                                final Map<Role, UserGroupRole> userGroupRoles) {
    // Deleting before inserting makes the stored roles equal the given map, and an empty map
    // clears them. The transaction keeps a failed insert from leaving the group with only part of
    // its roles.
    _transactionSupport.doInTransaction(() -> {
      _mapper.deleteUserGroupRoles(groupId);
      userGroupRoles.forEach((role, userGroupRole) ->
          _mapper.setUserGroupRoles(groupId, role, userGroupRole));
    });
  }

  @Override
  public ImmutableSet<UserGroupId> getUserGroupIdsWithPermissionRole(final Role role) {
    return ImmutableSet.copyOf(_mapper.getUserGroupIdsWithPermissionRole(role));
  }

  @Override
  public ImmutableMap<UserGroupId, UserGroupBO> getUserGroups(final Set<UserGroupId> userGroupIds) {
    // Rows are indexed by their own id, so ids with no stored group are simply missing from the
    // map.
    return _daoSupport.partition(userGroupIds)
          .index(UserGroupBO::getId)
          .asMap()
          .query(_mapper::getUserGroups);
  }

  @Override
  public void updateUserGroup(final UserGroupId userGroupId, final String name,
                              final TenantId tenantId) {
    _mapper.updateUserGroup(userGroupId, name, tenantId);
  }

  @Override
  public UserGroupId getAllTenantUsersGroupId(final TenantId tenantId) {
    // Returns null when the tenant has no all-tenant-users group.
    return _mapper.getTenantUserGroup(tenantId);
  }

  @Override
  public void migrateTenantRole(final Role tenantRole,
                                final Role allUsersRole) {
    _transactionSupport.doInTransaction(() -> {
      // Renames rows to the all-users role unless the group already has it. Example: group A
      // holding only the tenant role is moved; group B holding both is left for the delete.
      _mapper.migrateTenantRole(tenantRole, allUsersRole);
      // Must run after the update: it removes only the leftover tenant-role rows, such as group
      // B's. Running it first would drop group A's role before it could move.
      _mapper.deleteAllTenantRoles(tenantRole);
    });
  }

  @Override
  public ImmutableSet<TenantId> getTenantIdsFromRole() {
    // Takes the stored roles matching 'TENANT,%' and keeps only those for which TenantId.fromRole
    // yields a tenant.
    return _mapper.getAllTenantRoles().stream()
        .map(TenantId::fromRole)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());
  }
}
