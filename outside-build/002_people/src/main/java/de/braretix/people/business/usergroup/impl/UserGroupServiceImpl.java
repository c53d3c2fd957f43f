/*
 * Manages user groups by keeping three places in step: the repository, the messages sent through
 * the publisher, and the search index. Creating a group, importing one or changing its roles all
 * follow the same order. The code writes to the repository, publishes the group and its role
 * changes while collecting offsets, waits on those offsets, and then updates the search index.
 * When group visibilities cannot be fetched, the group is indexed without them and queued for
 * later. Each tenant has one all-tenant-users group, created lazily by
 * createOrGetAllTenantUsersGroup, and createUserGroup needs that group to exist already.
 */
package de.braretix.people.business.usergroup.impl;

import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static de.braretix.toolbox.ObjectUtil.checkNotNull;
import static java.util.function.Function.identity;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Sets;

import de.braretix.people.authorization.NotAllowed;
import de.braretix.people.business.search.SearchIndexQueueService;
import de.braretix.people.business.search.VisibilityService;
import de.braretix.people.business.usergroup.UserGroupImportService;
import de.braretix.people.business.usergroup.UserGroupPublisher;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.business.usergroup.model.UserGroupImportModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.people.domain.model.usergroup.UserGroupSearchIndexModel;
import de.braretix.people.domain.search.SearchIndexService;
import de.braretix.people.domain.transaction.TransactionSupport;
import de.braretix.people.domain.usergroup.UserGroupRepository;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestFailedExeception;
import de.braretix.toolbox.function.Consumers;
import de.braretix.toolbox.guava.collect.Maps2;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class UserGroupServiceImpl implements UserGroupService, UserGroupImportService {

    /**
     * Passed to publishUserGroup when renaming, so the offsets from a rename publish are dropped
     * and never waited on.
     */
    private static final Consumer<WaitForOffsets> NOOP_OFFSETS_CONSUMER = Consumers.noOp();
    private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupServiceImpl.class);

    /**
     * Fixed name given to every tenant's all-tenant-users group when it is created.
     */
    private static final String TENANT_USER_GROUP_NAME = " ";

    private final UserGroupRepository _userGroupRepository;

    private final UserGroupPublisher _userGroupPublisher;

    private final SearchIndexService _searchIndexService;

    private final SearchIndexQueueService _searchIndexQueueService;

    private final VisibilityService _visibilityService;

    private final TransactionSupport _transactionSupport;

    UserGroupServiceImpl(final UserGroupRepository userGroupRepository, final UserGroupPublisher userGroupPublisher,
        final SearchIndexService searchIndexService,
        final SearchIndexQueueService searchIndexQueueService,
        final VisibilityService visibilityService, final TransactionSupport transactionSupport) {
        _userGroupRepository = userGroupRepository;
        _userGroupPublisher = userGroupPublisher;
        _searchIndexService = searchIndexService;
        _searchIndexQueueService = searchIndexQueueService;
        _visibilityService = visibilityService;
        _transactionSupport = transactionSupport;
    }

    @Override
    public Optional<UserGroupBO> findUserGroup(final UserGroupId userGroupId) {
        // The repository returns null for an unknown id, and that null becomes an empty Optional
        // here.
        return Optional.ofNullable(_userGroupRepository.getUserGroup(userGroupId));
    }

    @Override
    public UserGroupBO getUserGroup(final UserGroupId userGroupId) {
        // The id string is passed as the exception's second argument, next to the message.
        return findUserGroup(userGroupId).orElseThrow(
            () -> new NotFoundException("Could not find user group " + userGroupId, userGroupId.toString()));
    }

    @Override
    public UserGroupId createUserGroup(final String name, final ProfileId creator, final TenantId tenantId) {
        // The group is stored first and then read back, because getDefaultPermissions needs its
        // tenant and creator.
        final UserGroupId userGroupId = _userGroupRepository.createUserGroup(name, creator, tenantId);
        final UserGroupBO userGroup = checkNotNull(_userGroupRepository.getUserGroup(userGroupId));
        // If the tenant has no all-tenant-users group, getDefaultPermissions fails its
        // checkNotNull. By then the group is already stored but has not been published.
        publishUserGroup(userGroupId, getDefaultPermissions(userGroup));
        return userGroupId;
    }

    @Override
    public UserGroupId createOrGetAllTenantUsersGroup(final TenantId tenantId) {
        // Repeated calls return the existing id and publish nothing again.
        final UserGroupId allTenantUsersGroupId = _userGroupRepository.getAllTenantUsersGroupId(tenantId);
        if (allTenantUsersGroupId != null) {
            return allTenantUsersGroupId;
        }
        final UserGroupId userGroupId = _userGroupRepository.createTenantUserGroup(TENANT_USER_GROUP_NAME, tenantId);
        // A null id from the repository means the tenant group could neither be created nor found.
        if (userGroupId == null) {
            throw new IllegalStateException("Failed to create or determine tenant user group.");
        }
        // The new group gets its own permission role with READER as its only role entry.
        publishUserGroup(userGroupId, ImmutableMap.of(userGroupId.asPermissionRole(), UserGroupRole.READER));
        return userGroupId;
    }

    @Override
    public UserGroupId getAllTenantUsersGroup(final TenantId tenantId) {
        final UserGroupId allTenantUsersGroupId = _userGroupRepository.getAllTenantUsersGroupId(tenantId);
        if (allTenantUsersGroupId == null) {
            throw new IllegalStateException("No all tenant users group available for tenant " + tenantId);
        }
        return allTenantUsersGroupId;
    }

    @Override
    public void deleteAllTenantUsersGroup(final TenantId tenantId) {
        final UserGroupId tenantUserGroup = _userGroupRepository.getAllTenantUsersGroupId(tenantId);
        if (tenantUserGroup == null) {
            // A tenant without such a group is a logged no-op, not an error.
            LOGGER.debug("There is no user group for Tenant {}.", tenantId);
            return;
        }
        deleteUserGroup(tenantUserGroup);
    }

    @Override
    public void migrateAllUsersRole() {
        // For each tenant the repository reports, the group is ensured and the grants on the
        // tenant's role are moved to the group's role. Only after all tenants are done are the
        // groups republished and the index rebuilt, so both see the migrated roles.
        final ImmutableSet<TenantId> tenantIdsFromRole = _userGroupRepository.getTenantIdsFromRole();
        tenantIdsFromRole.forEach(tenantId -> {
            final UserGroupId allTenantUserGroup = createOrGetAllTenantUsersGroup(tenantId);
            _userGroupRepository.migrateTenantRole(tenantId.asPermissionRole(), allTenantUserGroup.asPermissionRole());
        });
        _userGroupPublisher.publishAllUserGroups()
            .waitForOffsets();
        reindexAllGroups();
    }

    /**
     * Ensure that a UserGroup exists using its ID and update the name.
     * If it does not exist yet we consider it to be imported and always treat it as a normal group with
     * default ACL for this import.
     */
    @Override
    public void importUserGroup(final UserGroupImportModel userGroupImportModel) {
        // There are three cases. If the group is missing, it is created under the imported id, and
        // it is published only when its name is not the NOT_YET_IMPORTED placeholder. If a stored
        // group still has the placeholder name, it gets the real name and is published now.
        // Otherwise the group is only renamed, and renameUserGroup throws NotAllowed for an
        // all-tenant-users group.
        final UserGroupId userGroupId = userGroupImportModel.getUserGroupId();
        // Imported groups give READER to their own user-group role, not to the tenant group and
        // creator as createUserGroup does.
        final ImmutableMap<Role, UserGroupRole>
            defaultPermissions =
            ImmutableMap.of(Role.userGroupRole(userGroupId.getId()), UserGroupRole.READER);
        final UserGroupBO userGroup = _userGroupRepository.getUserGroup(userGroupId);
        if (userGroup == null) {
            _userGroupRepository.createImportedUserGroup(userGroupId,
                userGroupImportModel.getName(),
                userGroupImportModel.getTenantId());
            // A group created with the placeholder name stays unpublished and unindexed until a
            // later import supplies its real name.
            if (!userGroupImportModel.getName()
                .equals(UserGroupImportModel.NOT_YET_IMPORTED)) {
                publishUserGroup(userGroupId, defaultPermissions);
            }
        } else {
            if (userGroup.getName()
                .equals(UserGroupImportModel.NOT_YET_IMPORTED)) {
                _userGroupRepository.updateUserGroup(userGroupImportModel.getUserGroupId(),
                    userGroupImportModel.getName(),
                    userGroupImportModel.getTenantId());
                publishUserGroup(userGroupId, defaultPermissions);
            } else {
                renameUserGroup(userGroupId, userGroupImportModel.getName());
            }
        }
    }

    /**
     * The group must already be in the repository, or checkNotNull fails before anything is
     * published.
     */
    private void publishUserGroup(final UserGroupId userGroupId, final ImmutableMap<Role, UserGroupRole> permissions) {
        final UserGroupBO userGroup = checkNotNull(_userGroupRepository.getUserGroup(userGroupId));

        // Gathers the offsets from both publish calls so that a single wait at the end covers the
        // group message and the role message.
        final Stream.Builder<WaitForOffsets> offsetConsumer = Stream.builder();
        _userGroupPublisher.publishUserGroup(userGroup, offsetConsumer);
        final UserGroupId groupId = userGroup.getId();
        // The old roles must be read before the write below. Read afterwards, they would equal the
        // new map and nothing would be published for deletion.
        final ImmutableMap<Role, UserGroupRole>
            oldUserGroupRoles =
            _userGroupRepository.getUserGroupRoles(ImmutableSet.of(groupId))
                .row(groupId);

        _userGroupRepository.setUserGroupRoles(groupId, permissions);
        // Deletes are the old entries whose role is missing from the new map or whose level
        // changed. Example: old {A:READER, B:MANAGER} and new {A:READER, B:READER} give deletes
        // {B:MANAGER}, while A is left alone.
        final ImmutableMap<Role, UserGroupRole>
            userGroupRolesToDelete =
            ImmutableMap.copyOf(Maps2.filterEntries(oldUserGroupRoles,
                (role, userGroupRole) -> !permissions.containsKey(role) ||
                    !permissions.get(role)
                        .equals(userGroupRole)));
        _userGroupPublisher.publishUserGroupRoles(groupId, permissions, userGroupRolesToDelete, offsetConsumer);

        // Visibilities are fetched only after this wait on the published offsets.
        new WaitForOffsets(offsetConsumer.build()).waitForOffsets();

        try {
            final ImmutableSet<String> visibilities = _visibilityService.visibilities(userGroupId);
            addUserGroupToSearchIndex(userGroup, visibilities);
        } catch (final PermissionRequestFailedExeception e) {
            LOGGER.warn("Failed to retrieve group visibilities to add group to search index, will be queued for later "
                + "indexing...", e);
            addUserGroupToSearchIndex(userGroup, ImmutableSet.of());
            _searchIndexQueueService.queueToIndexVisibilities(userGroupId);
        }
    }

    private void addUserGroupToSearchIndex(final UserGroupBO userGroup, final ImmutableSet<String> visibilities) {
        // Builds a one-entry map from the current repository state and then commits the index with
        // false.
        _searchIndexService.createOrUpdateUserGroups(
            ImmutableMap.of(userGroup.getId(),
                new UserGroupSearchIndexModel(userGroup.getId(),
                    userGroup.getName(),
                    userGroup.getTenantId(),
                    userGroup.isImported(),
                    userGroup.isAllTenantUsers(),
                    visibilities)));
        _searchIndexService.commit(false);
    }

    @Nonnull
    private ImmutableMap<Role, UserGroupRole> getDefaultPermissions(final UserGroupBO userGroup) {
        final ImmutableMap.Builder<Role, UserGroupRole> userGroupRolesBuilder = ImmutableMap.builder();
        // Requires the tenant's all-tenant-users group; a missing one fails here.
        final UserGroupId allTenantUsersGroupId =
            checkNotNull(_userGroupRepository.getAllTenantUsersGroupId(userGroup.getTenantId()));
        userGroupRolesBuilder.put(Role.userGroupRole(allTenantUsersGroupId.getId()), UserGroupRole.READER);
        final ProfileId creator = userGroup.getCreator();
        // A null creator leaves only the tenant-wide READER entry; otherwise the creator's profile
        // role becomes MANAGER.
        if (creator != null) {
            userGroupRolesBuilder.put(Role.profileRole(creator.getId().longValue()), UserGroupRole.MANAGER);
        }
        return userGroupRolesBuilder.build();
    }

    @Override
    public void updateMembers(final UserGroupId userGroupId, final Set<ProfileId> membersToAdd,
        final Set<ProfileId> membersToDelete) {
        final Set<ProfileId> currentGroupMembers = _userGroupRepository.getMembersOfGroup(userGroupId);
        // Only ids not yet in the group are added, and only current members are removed, so
        // redundant ids drop out. Example: current {1,2}, add {2,3} and delete {1,4} give adds {3}
        // and deletes {1}.
        final Set<ProfileId> newMembers = Sets.difference(membersToAdd, currentGroupMembers);
        final Set<ProfileId> filteredMembersToDelete =
            Sets.filter(membersToDelete, currentGroupMembers::contains);
        _userGroupRepository.addMembersToGroup(userGroupId, newMembers);
        _userGroupRepository.removeMembersFromGroup(userGroupId, filteredMembersToDelete);

        final boolean entriesProcessed =
            _userGroupPublisher.publishUserGroupMemberships(userGroupId,
                ImmutableSet.copyOf(newMembers),
                ImmutableSet.copyOf(filteredMembersToDelete));
        // If the publisher reports unprocessed entries, the method returns before any index work,
        // although the repository has already changed.
        if (!entriesProcessed) {
            LOGGER.warn(
                "Permission has not processed all user group changes. Aborting SOLR reindex. Potentially inconsistent "
                    + "state. In emergencies you can trigger a SOLR index for profiles manually.");
            return;
        }

        // Both added and removed profiles get their full group set looked up after the change. A
        // removed profile therefore gets a list without this group, and a profile left with no
        // groups maps to an empty set.
        final Sets.SetView<ProfileId> updatedUsers = Sets.union(newMembers, filteredMembersToDelete);
        final ImmutableSetMultimap<ProfileId, UserGroupId>
            userGroupsForProfile =
            getUserGroupsForProfile(updatedUsers);
        _searchIndexService.updateGroupsForProfiles(updatedUsers.stream()
            .collect(toImmutableMap(identity(), userGroupsForProfile::get)));

        // Visibility reindexing is queued for every touched profile before the commit with true.
        _searchIndexQueueService.queueToIndexVisibilities(updatedUsers.immutableCopy());
        _searchIndexService.commit(true);
    }

    @Override
    public void updateAllTenantUsersGroupMembers(final TenantId tenantId, final Set<ProfileId> membersToAdd,
        final Set<ProfileId> membersToDelete) {
        // Creates the tenant group on first use, then applies the same member diff as any other
        // group.
        final UserGroupId allTenantUsersGroup = createOrGetAllTenantUsersGroup(tenantId);
        updateMembers(allTenantUsersGroup, membersToAdd, membersToDelete);
    }

    @Override
    public Set<ProfileId> getMembersOfGroup(final UserGroupId userGroupId) {
        return _userGroupRepository.getMembersOfGroup(userGroupId);
    }

    @Override
    public ImmutableSetMultimap<ProfileId, UserGroupId> getUserGroupsForProfile(final Set<ProfileId> profileIds) {
        return _userGroupRepository.getUserGroupsForProfiles(profileIds);
    }

    @Override
    public void reindexAllGroups() {
        // The index is cleared first, then every group is gathered into one map and written in a
        // single call, so no stale group entries are left.
        _searchIndexService.deleteAllUserGroups();
        final ImmutableMap.Builder<UserGroupId, UserGroupSearchIndexModel> userGroups = ImmutableMap.builder();
        _userGroupRepository.forAllUserGroups(userGroupBO -> {
            // Visibilities are fetched one group at a time, and nothing here catches a failed
            // permission request.
            final ImmutableSet<String> visibilities = _visibilityService.visibilities(userGroupBO.getId());

            userGroups.put(userGroupBO.getId(),
                new UserGroupSearchIndexModel(userGroupBO.getId(),
                    userGroupBO.getName(),
                    userGroupBO.getTenantId(),
                    userGroupBO.isImported(),
                    userGroupBO.isAllTenantUsers(),
                    visibilities));
        });
        _searchIndexService.createOrUpdateUserGroups(userGroups.build());
        _searchIndexService.commit(false);
    }

    @Override
    public void deleteUserGroup(final UserGroupId groupId) {
        // Runs in one transaction: members are read, the memberships removed, the group's role
        // stripped from every group that grants it, and the group deleted. The members are
        // returned so the later steps still know them.
        final Set<ProfileId> membersOfGroup = _transactionSupport.doInTransaction(() -> {
            final Set<ProfileId> members = _userGroupRepository.getMembersOfGroup(groupId);

            _userGroupRepository.removeMembersFromGroup(groupId, members);

            deleteUserGroupPermissionRole(Role.userGroupRole(groupId.getId()));

            _userGroupRepository.deleteUserGroup(groupId);

            return members;
        });
        // Guards against a null result from the transaction helper before the members are used.
        if (membersOfGroup == null) {
            throw new IllegalStateException(
                String.format("Unexpected null membersOfGroup for userGroupId %s", groupId));
        }

        _userGroupPublisher.publishUserGroupDeleted(groupId, ImmutableSet.copyOf(membersOfGroup));

        // Group lists are read after the delete, so each former member's entry no longer includes
        // this group.
        final ImmutableSetMultimap<ProfileId, UserGroupId>
            userGroupsForProfile =
            getUserGroupsForProfile(membersOfGroup);
        _searchIndexService.updateGroupsForProfiles(membersOfGroup.stream()
            .collect(toImmutableMap(identity(), userGroupsForProfile::get)));

        // Removes the group's own index document after the members' group lists are updated.
        _searchIndexService.deleteUserGroups(ImmutableSet.of(groupId));

        _searchIndexQueueService.queueToIndexVisibilities(membersOfGroup);

        _searchIndexService.commit(true);
    }

    @Override
    public void deleteUserGroupPermissionRole(final Role role) {
        // Finds the groups whose role maps contain the given role and rewrites each map without
        // it. Example: {R:READER, S:MANAGER} becomes {S:MANAGER}, and setUserGroupRoles then
        // publishes R as deleted.
        final ImmutableSet<UserGroupId>
            userGroupIds =
            _userGroupRepository.getUserGroupIdsWithPermissionRole(role);
        // No group grants the role, so nothing is published or queued.
        if (userGroupIds.isEmpty()) {
            return;
        }
        final ImmutableTable<UserGroupId, Role, UserGroupRole>
            userGroupRoles =
            getUserGroupRoles(userGroupIds);
        for (final UserGroupId userGroupId : userGroupIds) {
            final ImmutableMap<Role, UserGroupRole>
                newRoles =
                userGroupRoles.row(userGroupId)
                    .entrySet()
                    .stream()
                    .filter(entry -> !role.equals(entry.getKey()))
                    .collect(toImmutableMap(Entry::getKey, Entry::getValue));
            setUserGroupRoles(userGroupId, newRoles);
        }
    }

    @Override
    public void renameUserGroup(final UserGroupId groupId, final String name) {
        final UserGroupBO currentGroup = getUserGroup(groupId);
        // Both import and direct callers reach this check, which refuses to rename a tenant's
        // all-tenant-users group.
        if (currentGroup.isAllTenantUsers()) {
            throw new NotAllowed(String.format("You must not rename the group with id '%s'. It is an allTenantUsers "
                + "group.", groupId));
        }
        _userGroupRepository.renameUserGroup(groupId, name);

        final UserGroupBO userGroup = checkNotNull(_userGroupRepository.getUserGroup(groupId));
        // The roles are unchanged, so only the group is republished, and the index only gets the
        // new name without a visibility lookup.
        _userGroupPublisher.publishUserGroup(userGroup, NOOP_OFFSETS_CONSUMER);

        _searchIndexService.updateGroupName(groupId, name);
        _searchIndexService.commit(false);
    }

    @Override
    public void removeProfileFromUserGroupOfTenants(final ProfileId id, final Set<TenantId> tenantIds) {
        // Each group is handled by its own updateMembers call, so publishing and index commits
        // happen once per group.
        final Set<UserGroupId> userGroupIdsToRemove = _userGroupRepository.getUserGroupsToRemoveForProfile(id, tenantIds);
        userGroupIdsToRemove.forEach(userGroupId -> updateMembers(userGroupId, ImmutableSet.of(),
            ImmutableSet.of(id)));
    }

    @Override
    public ImmutableTable<UserGroupId, Role, UserGroupRole> getUserGroupRoles(
        final ImmutableSet<UserGroupId> userGroupIds) {
        return _userGroupRepository.getUserGroupRoles(userGroupIds);
    }

    @Override
    public void setUserGroupRoles(final UserGroupId groupId, final Map<Role, UserGroupRole> userGroupRoles) {
        // Uses the same role diff as publishUserGroup but does not publish the group itself. After
        // the wait, it queues visibility reindexing for the group and its members and requests a
        // global profile visibility update, instead of indexing synchronously.
        final Stream.Builder<WaitForOffsets> offsetConsumer = Stream.builder();

        final ImmutableMap<Role, UserGroupRole>
            oldUserGroupRoles =
            _userGroupRepository.getUserGroupRoles(ImmutableSet.of(groupId))
                .row(groupId);
        // The new roles are stored only after the old ones have been captured for the delete diff.
        _userGroupRepository.setUserGroupRoles(groupId, userGroupRoles);
        final ImmutableMap<Role, UserGroupRole>
            userGroupRolesToDelete =
            ImmutableMap.copyOf(Maps2.filterEntries(oldUserGroupRoles,
                (role, userGroupRole) -> !userGroupRoles.containsKey(role) ||
                    !userGroupRoles.get(role)
                        .equals(userGroupRole)));
        _userGroupPublisher.publishUserGroupRoles(groupId, userGroupRoles, userGroupRolesToDelete, offsetConsumer);
        new WaitForOffsets(offsetConsumer.build()).waitForOffsets();

        _searchIndexQueueService.queueToIndexVisibilities(groupId);
        final ImmutableSet<ProfileId>
            membersOfGroup =
            ImmutableSet.copyOf(_userGroupRepository.getMembersOfGroup(groupId));
        _searchIndexQueueService.queueToIndexVisibilities(membersOfGroup);
        _userGroupPublisher.requestGlobalSearchProfileVisibilityUpdate(membersOfGroup);
    }

    @Override
    public ImmutableMap<UserGroupId, UserGroupBO> getUserGroups(final Set<UserGroupId> userGroupIds) {
        return _userGroupRepository.getUserGroups(userGroupIds);
    }

    @Override
    public boolean isAvailable() {
        // Availability is that of the search index only.
        return _searchIndexService.isAvailable();
    }
}
