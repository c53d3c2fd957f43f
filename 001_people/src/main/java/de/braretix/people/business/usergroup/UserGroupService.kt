/*
 * Manages each tenant's user groups. It stores groups, their members and their role grants through
 * three repositories, and passes changes on to the permission system through UserGroupPublisher.
 * Spring application events are raised once the surrounding transaction commits. Publishing a
 * group or changing its roles collects WaitForOffsets handles and blocks until they are reached.
 * Each tenant has one all-tenant-users group, created from tenant messages or profile creation and
 * filled with that tenant's new profiles. Deleted profiles are removed from every group, and their
 * profile roles are removed from the groups' role maps.
 */
package de.braretix.people.business.usergroup

import com.google.common.annotations.VisibleForTesting
import de.braretix.people.authorization.NotAllowed
import de.braretix.people.business.event.ProfilesCreatedEvent
import de.braretix.people.business.event.ProfilesDeletedEvent
import de.braretix.people.business.event.UserGroupCreatedOrPublishedEvent
import de.braretix.people.business.event.UserGroupDeletedEvent
import de.braretix.people.business.event.UserGroupMembersUpdatedEvent
import de.braretix.people.business.event.UserGroupRolesUpdatedEvent
import de.braretix.people.business.event.UserGroupUpdatedEvent
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.UserGroupRoleRepository
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.people.persistence.model.DbUserGroup.Companion.toDbUserGroup
import de.braretix.people.persistence.model.DbUserGroup.Companion.toUserGroup
import de.braretix.people.persistence.model.DbUserGroupMember
import de.braretix.people.persistence.model.DbUserGroupMemberId
import de.braretix.people.persistence.model.DbUserGroupRole
import de.braretix.people.persistence.transaction.TransactionSupport
import de.braretix.people.utils.filterAndLogDeserializationErrors
import de.braretix.people.utils.isPostgres
import de.braretix.permission.client.kafka.WaitForOffsets
import de.braretix.permission.client.model.Role
import jakarta.persistence.EntityManager
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.Optional
import java.util.function.Consumer
import java.util.stream.Stream
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val userGroupRoleRepository: UserGroupRoleRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val userGroupPublisher: UserGroupPublisher,
    private val transactionSupport: TransactionSupport,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val entityManager: EntityManager,
) {

    /**
     * Maps the stored row to the domain model; an empty Optional means no row has this id.
     */
    fun findUserGroup(userGroupId: UserGroupId): Optional<UserGroup> {
        return userGroupRepository.findById(userGroupId.id)
            .map { it.toUserGroup() }
    }

    /**
     * Several groups in one tenant can share a name, so a list is returned; it is empty when
     * nothing matches.
     */
    fun findUserGroupsByName(name: String, tenantId: TenantId): List<UserGroup> {
        return userGroupRepository.findByNameAndTenantId(name, tenantId.id).map { it.toUserGroup() }
    }

    /**
     * Throws NotFoundException carrying the id instead of returning an empty Optional.
     */
    fun getUserGroup(userGroupId: UserGroupId): UserGroup {
        return findUserGroup(userGroupId).orElseThrow {
            NotFoundException("Could not find user group $userGroupId", userGroupId.toString())
        }
    }

    /**
     * Ids are unwrapped into one set and queried in a single call; ids without a stored group are
     * simply absent from the result map, unlike getUserGroups below, which queries in chunks.
     */
    fun findAllByIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> {
        return userGroupRepository.findAllById(userGroupIds.mapTo(mutableSetOf(), UserGroupId::id))
            .associateBy({ UserGroupId(it.id) }, { it.toUserGroup() })
    }

    /**
     * Stores a new, non-imported group with a random id and publishes it with the default
     * permissions. The tenant must already have its all-tenant-users group, otherwise
     * getDefaultPermissions throws IllegalStateException and the transaction does not commit.
     */
    @Transactional
    fun createUserGroup(name: String, creator: ProfileId, tenantId: TenantId, creatorIsMemberOfTenant: Boolean): UserGroupId {
        val userGroupId = UUID.randomUUID()
        val userGroup = userGroupRepository.save(
            DbUserGroup(
                id = userGroupId,
                tenantId = tenantId.id,
                name = name,
                creatorId = creator.id,
                allTenantUsers = false,
                imported = false,
                importMethod = null,
            )
        )
        val id = UserGroupId(userGroup.id)
        // Self-call, so it runs inside the transaction that createUserGroup opened.
        publishUserGroup(id, getDefaultPermissions(userGroup, creatorIsMemberOfTenant))
        return id
    }

    /**
     * Synchronized is needed to ensure that only one call per TenantId can update the
     * allTenantUsersGroups at the same time. Racing calls will otherwise create two
     * allTenantUsersGroups for a tenant.
     */
    @Synchronized
    fun createOrGetAllTenantUsersGroup(tenantId: TenantId): UserGroupId {
        // An existing group is returned as is and is not published again.
        var allTenantUsersGroup = findAllTenantUsersGroup(tenantId)
        if (allTenantUsersGroup == null) {
            val allTenantUsersGroupId = UUID.randomUUID()
            allTenantUsersGroup = userGroupRepository.save(
                DbUserGroup(
                    id = allTenantUsersGroupId,
                    tenantId = tenantId.id,
                    name = TENANT_USER_GROUP_NAME,
                    creatorId = null,
                    allTenantUsers = true,
                    imported = false,
                    importMethod = null,
                )
            )
            val userGroupId = UserGroupId(allTenantUsersGroup.id)
            // The new group grants READER to the role derived from its own id.
            publishUserGroup(userGroupId, mapOf(userGroupId.asPermissionRole() to UserGroupRole.READER))
        }
        return UserGroupId(allTenantUsersGroup.id)
    }

    /**
     * Never creates the group; throws IllegalStateException when the tenant has none.
     */
    fun getAllTenantUsersGroupId(tenantId: TenantId): UserGroupId =
        findAllTenantUsersGroup(tenantId)?.let { UserGroupId(it.id) }
            ?: error("No all tenant users group available for tenant $tenantId")

    fun deleteAllUserGroupsOfTenant(tenantId: TenantId) {
        LOGGER.info("Deleting all user groups of tenant '$tenantId'...")
        transactionSupport.doInTransaction {
            // Ids are collected into a list before any group is deleted, so the loop does not
            // iterate over rows it is removing.
            val userGroupIds = userGroupRepository.findIdsByTenantId(tenantId.id).toList()
            userGroupIds.forEach { userGroupId -> deleteUserGroup(UserGroupId(userGroupId)) }
            LOGGER.info("Deleted ${userGroupIds.size} user group(s) of tenant '$tenantId'.")
        }
    }

    /**
     * Loads the group (NotFoundException if missing), publishes the group record, then replaces
     * its role grants. Listeners get UserGroupCreatedOrPublishedEvent only after commit.
     */
    @Transactional
    fun publishUserGroup(userGroupId: UserGroupId, permissions: Map<Role, UserGroupRole>) {
        val userGroup = getUserGroup(userGroupId)
        // One builder gathers the offsets from both the group publish and the role publish, so the
        // single wait inside setUserGroupRolesAndPublishedPermissions covers both.
        val offsetConsumer = Stream.builder<WaitForOffsets>()
        userGroupPublisher.publishUserGroup(userGroup, offsetConsumer)
        setUserGroupRolesAndPublishedPermissions(userGroupId, permissions, offsetConsumer)
        transactionSupport.doAfterCommit {
            applicationEventPublisher.publishEvent(UserGroupCreatedOrPublishedEvent(this, userGroupId))
        }
    }

    /**
     * Example: a group in tenant T created by profile P, with creatorIsMemberOfTenant true, yields
     * {role of T's all-tenant-users group → READER, profile role of P → MANAGER}; with a null
     * creator or false only the READER entry remains.
     */
    private fun getDefaultPermissions(
        userGroup: DbUserGroup,
        creatorIsMemberOfTenant: Boolean,
    ): Map<Role, UserGroupRole> {
        val userGroupRoles = HashMap<Role, UserGroupRole>()
        val tenantUsersGroupId = getAllTenantUsersGroupId(TenantId(userGroup.tenantId))

        userGroupRoles[Role.userGroupRole(tenantUsersGroupId.id)] = UserGroupRole.READER

        val creatorId = userGroup.creatorId
        if (creatorId != null && creatorIsMemberOfTenant) {
            userGroupRoles[Role.profileRole(creatorId)] = UserGroupRole.MANAGER
        }
        return userGroupRoles
    }

    /**
     * Groups the memberships by user group and makes one updateMembers call per group, all
     * additions before any deletions. Example: add [(G1,P1),(G2,P2)], delete [(G1,P3)] gives calls
     * (G1,{P1},{}), (G2,{P2},{}), (G1,{},{P3}). A profile listed for both adding and deleting in
     * one group ends up removed.
     */
    @Transactional
    fun updateMembers(membersToAdd: List<Membership>, membersToDelete: List<Membership>) {
        val membersToAddByGroup = membersToAdd.groupBy({ it.userGroupId }, { it.profileId })
        val membersToDeleteByGroup = membersToDelete.groupBy({ it.userGroupId }, { it.profileId })
        for ((userGroupId, members) in membersToAddByGroup) {
            updateMembers(userGroupId, members.toSet(), emptySet())
        }
        for ((userGroupId, members) in membersToDeleteByGroup) {
            updateMembers(userGroupId, emptySet(), members.toSet())
        }
    }

    /**
     * Diffs against the stored membership so that only real changes are saved, published and
     * reported. Example: current {A,B}, add {B,C}, delete {A,D} gives newMembers {C} and deletions
     * {A}.
     */
    @Transactional
    fun updateMembers(
        userGroupId: UserGroupId,
        membersToAdd: Set<ProfileId>,
        membersToDelete: Set<ProfileId>,
    ) {
        val currentGroupMembers = userGroupMemberRepository.findByUserGroupId(userGroupId.id)
            .mapTo(mutableSetOf()) { ProfileId(it.profileId) }

        val newMembers = membersToAdd - currentGroupMembers
        val filteredMembersToDelete = membersToDelete.intersect(currentGroupMembers)
        // With nothing new, an empty list is saved.
        userGroupMemberRepository.saveAll(newMembers.toDbUserGroupMemberIds(userGroupId).toDbUserGroupMembers())

        // delete in chunks of at most 1000 members
        filteredMembersToDelete.mapTo(mutableSetOf(), ProfileId::id)
            .chunked(1000) { subSet ->
                userGroupMemberRepository.deleteByUserGroupIdAndProfileIds(
                    userGroupId.id,
                    subSet.toSet()
                )
            }

        // The publisher reports whether the permission side processed every entry; the result
        // decides whether the event is raised.
        val entriesProcessed =
            userGroupPublisher.publishUserGroupMemberships(userGroupId, newMembers, filteredMembersToDelete)
        // The method returns normally here, so the membership rows written above still commit;
        // only the after-commit event is skipped.
        if (!entriesProcessed) {
            LOGGER.warn("Permission has not processed all user group changes. Aborting SOLR reindex. Potentially inconsistent state. In emergencies you can trigger a SOLR index for profiles manually.")
            return
        }

        // The event carries only the effective additions and deletions, not the requested ones.
        transactionSupport.doAfterCommit {
            applicationEventPublisher.publishEvent(
                UserGroupMembersUpdatedEvent(this, userGroupId, newMembers, filteredMembersToDelete)
            )
        }
    }

    /**
     * Example: existing {A,B}, new {B,C} gives membersToAdd {C} and membersToRemove {A}; an empty
     * newMembers removes every member.
     */
    @Transactional
    fun replaceMembers(groupId: UserGroupId, newMembers: Set<ProfileId>) {
        val existingMembers = getMembersOfGroup(groupId)
        val membersToAdd = newMembers - existingMembers
        val membersToRemove = existingMembers - newMembers
        updateMembers(groupId, membersToAdd, membersToRemove)
    }

    /**
     * Returns an empty set for a group without members or an unknown id.
     */
    fun getMembersOfGroup(userGroupId: UserGroupId): Set<ProfileId> {
        return userGroupMemberRepository.findByUserGroupId(userGroupId.id)
            .mapTo(mutableSetOf()) { ProfileId(it.profileId) }
    }

    /**
     * Profiles that belong to no group do not appear as keys in the result.
     */
    fun getUserGroupsForProfiles(profileIds: Set<ProfileId>): Map<ProfileId, List<UserGroupId>> {
        return findUserGroupMembersByProfileIds(profileIds)
            .groupBy({ ProfileId(it.profileId) }, { UserGroupId(it.userGroupId) })
    }

    /**
     * Members are read before their rows are deleted, so the after-commit publish and event can
     * still name them. This group's role is removed from every other group's role map before the
     * group row itself is deleted.
     */
    @Transactional
    fun deleteUserGroup(groupId: UserGroupId) {
        val membersOfGroup = userGroupMemberRepository.findByUserGroupId(groupId.id)
            .mapTo(mutableSetOf()) { ProfileId(it.profileId) }

        userGroupMemberRepository.deleteByUserGroupId(groupId.id)
        val userGroupRole = Role.userGroupRole(groupId.id)
        deleteUserGroupPermissionRole(userGroupRole)

        userGroupRepository.deleteById(groupId.id)

        // The deletion is published to the permission system only after the commit, unlike the
        // membership and role publishes, which happen inside the transaction.
        transactionSupport.doAfterCommit {
            userGroupPublisher.publishUserGroupDeleted(groupId, membersOfGroup)
            applicationEventPublisher.publishEvent(UserGroupDeletedEvent(this, groupId, membersOfGroup))
        }
    }

    /**
     * Deletes the group only if it belongs to the tenant; otherwise NotFoundException.
     */
    @Transactional
    fun deleteUserGroup(groupId: UserGroupId, tenantId: TenantId) {
        // The found entity serves only as the tenant check and is discarded.
        userGroupRepository.findByIdAndTenantId(groupId.id, tenantId.id).orElseThrow {
            NotFoundException("Could not find user group $groupId in tenant $tenantId", groupId.toString())
        }
        deleteUserGroup(groupId)
    }

    /**
     * Runs without a transaction of its own. Example: with olderThan of one day, a group created
     * two days ago is deleted, while a group created an hour ago or with a null createdAt is kept.
     */
    fun deleteOldNotYetImportedGroups(olderThan: Duration) {
        LOGGER.info("Scheduled deletion of old not yet imported groups")
        val notYetImportedGroups = userGroupRepository.findNotYetImportedGroups()
        notYetImportedGroups.forEach {
            val maxCreatedAtAge = Instant.now().minus(olderThan)
            val createdAt = it.createdAt
            if (createdAt != null && createdAt.isBefore(maxCreatedAtAge)) {
                // a self-call skips @Transactional, so each group gets its own transaction here
                transactionSupport.doInTransaction { deleteUserGroup(UserGroupId(it.id)) }
            }
        }
    }

    /**
     * Finds every group whose stored grants contain this role string and rewrites each group's
     * role map without it through setUserGroupRoles. Each rewrite publishes and waits for offsets,
     * and raises its own roles-updated event. Returns at once when no group holds the role.
     */
    fun deleteUserGroupPermissionRole(role: Role) {
        val userGroupsWithRole = userGroupRoleRepository.findAllByRole(role.toString())
            .mapTo(mutableSetOf()) { UserGroupId(it.userGroupId) }
        if (userGroupsWithRole.isEmpty()) {
            return
        }
        val currentRoles = getUserGroupRoles(userGroupsWithRole)
        for (userGroupId in userGroupsWithRole) {
            // A group missing from currentRoles gets an empty role map.
            val userGroupRoles = currentRoles[userGroupId]?.filter { it.key != role } ?: emptyMap()
            setUserGroupRoles(userGroupId, userGroupRoles)
        }
    }

    /**
     * All-tenant-users groups cannot be renamed and raise NotAllowed. Other groups are saved under
     * the new name and republished.
     */
    fun renameUserGroup(groupId: UserGroupId, name: String) {
        val userGroup = getUserGroup(groupId)
        if (userGroup.isAllTenantUsers) {
            throw NotAllowed("You must not rename the group with id '$groupId'. It is an allTenantUsers group.")
        }
        val dbUserGroup = userGroup.toDbUserGroup().copy(name = name)
        userGroupRepository.save(dbUserGroup)
        // The no-op consumer drops the publisher's offsets, so a rename does not wait for the
        // permission side.
        userGroupPublisher.publishUserGroup(dbUserGroup.toUserGroup(), NOOP_OFFSETS_CONSUMER)
        transactionSupport.doAfterCommit {
            applicationEventPublisher.publishEvent(UserGroupUpdatedEvent(this, groupId))
        }
    }

    /**
     * Single-group form of the bulk lookup; yields an empty map when the group has no grants.
     */
    fun getUserGroupRoles(userGroupId: UserGroupId): Map<Role, UserGroupRole> =
        getUserGroupRoles(setOf(userGroupId))[userGroupId] ?: emptyMap()

    /**
     * Example: 2500 ids run as three queries of 1000, 1000 and 500. The rows are merged, grouped
     * by group id and their role strings parsed with Role.create. Groups without rows are absent.
     * If a group has two rows for the same role, toMap keeps the later one.
     */
    fun getUserGroupRoles(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Map<Role, UserGroupRole>> {
        return userGroupIds.mapTo(mutableSetOf(), UserGroupId::id)
            .chunked(1000) { userGroupRoleRepository.findAllByUserGroupIdIn(it) }
            .flatten()
            .groupBy(
                { UserGroupId(it.userGroupId) },
                { dbUserGroupRole -> Role.create(dbUserGroupRole.role) to dbUserGroupRole.userGroupRole }
            ).mapValues { it.value.toMap() }
    }

    /**
     * Replaces the grants, waits for offsets, then reads the current members so the after-commit
     * event can name the profiles whose access changed.
     */
    @Transactional
    fun setUserGroupRoles(userGroupId: UserGroupId, userGroupRoles: Map<Role, UserGroupRole>) {
        val waitForOffsetsBuilder = Stream.builder<WaitForOffsets>()
        setUserGroupRolesAndPublishedPermissions(userGroupId, userGroupRoles, waitForOffsetsBuilder)
        val membersOfGroup = userGroupMemberRepository.findByUserGroupId(userGroupId.id)
            .mapTo(mutableSetOf()) { ProfileId(it.profileId) }
        transactionSupport.doAfterCommit {
            applicationEventPublisher.publishEvent(UserGroupRolesUpdatedEvent(this, userGroupId, membersOfGroup))
        }
    }

    /**
     * Chunked counterpart of findAllByIds, with at most 1000 ids per query.
     */
    fun getUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> {
        return userGroupIds.mapTo(mutableSetOf(), UserGroupId::id)
            .chunked(1000) { userGroupRepository.findAllById(it) }
            .flatten()
            .associateBy({ UserGroupId(it.id) }, { it.toUserGroup() })
    }

    /**
     * Non-Postgres databases and a null query result both give an empty string.
     */
    fun getUserGroupMembershipChecksum(): String =
        // the checksum is only computed on Postgres
        if (entityManager.isPostgres()) {
            userGroupMemberRepository.getUserGroupMembershipChecksumPostgres().orEmpty()
        } else {
            ""
        }

    /**
     * The repository stream is consumed completely by forEach inside this transaction, so the
     * consumer is called once per group before the method returns.
     */
    @Transactional
    fun forAllUserGroups(userGroupConsumer: Consumer<UserGroup>) {
        userGroupRepository.streamAll()
            .map { it.toUserGroup() }
            .forEach(userGroupConsumer)
    }

    @KafkaListener(
        id = "just.people.tenantConsumer",
        containerFactory = "tenantListenerFactory",
        topics = ["just.tenants"],
        idIsGroup = false,
    )
    /**
     * Deserialization failures are filtered out and logged first. A record with a null value
     * deletes all groups of the keyed tenant, and any other value makes sure that tenant's
     * all-tenant-users group exists. Records are handled one after another in order.
     */
    fun onTenantChanged(records: ConsumerRecords<TenantId, String>) {
        records.filterAndLogDeserializationErrors().forEach { record ->
            if (record.value() == null) {
                deleteAllUserGroupsOfTenant(record.key())
            } else {
                createOrGetAllTenantUsersGroup(record.key())
            }
        }
    }

    /**
     * Runs asynchronously. createdProfiles maps each profile id to a nullable tenant id, and
     * profiles without a tenant are skipped.
     */
    @Async
    @EventListener
    fun onProfilesCreatedEvent(event: ProfilesCreatedEvent) {
        // Created before the transaction, so a racing event sees the committed group.
        event.createdProfiles.values.filterNotNull().toSet().forEach { createOrGetAllTenantUsersGroup(it) }
        // Example: {P1→T1, P2→T1, P3→null} gives one updateMembers call that adds {P1,P2} to T1's
        // group.
        transactionSupport.doInTransaction {
            val profilesToAdd = HashMap<TenantId, HashSet<ProfileId>>()
            for ((profileId, tenantId) in event.createdProfiles) {
                if (tenantId != null) {
                    profilesToAdd.computeIfAbsent(tenantId) { HashSet() }
                        .add(profileId)
                }
            }
            for ((tenantId, profileIds) in profilesToAdd) {
                updateAllTenantUsersGroupMembers(tenantId, profileIds, emptySet())
            }
        }
    }

    /**
     * Runs asynchronously and delegates to removeDeletedProfilesFromUserGroups.
     */
    @Async
    @EventListener
    fun onProfilesDeletedEvent(profilesDeletedEvent: ProfilesDeletedEvent): Unit =
        removeDeletedProfilesFromUserGroups(profilesDeletedEvent.profileIds)

    /**
     * Creates the tenant's group if needed, then updates its members.
     */
    private fun updateAllTenantUsersGroupMembers(
        tenantId: TenantId,
        membersToAdd: Set<ProfileId>,
        membersToDelete: Set<ProfileId>,
    ) {
        val allTenantUsersGroup = createOrGetAllTenantUsersGroup(tenantId)
        updateMembers(allTenantUsersGroup, membersToAdd, membersToDelete)
    }

    /**
     * Old grants are read before replacement, and delete plus saveAll run in one doInTransaction
     * block. A role counts as deleted when it is gone or its level changed. Example: old
     * {R1→READER, R2→MANAGER}, new {R1→MANAGER} gives deletions {R1→READER, R2→MANAGER}.
     */
    private fun setUserGroupRolesAndPublishedPermissions(
        userGroupId: UserGroupId,
        userGroupRoles: Map<Role, UserGroupRole>,
        waitForOffsetsBuilder: Stream.Builder<WaitForOffsets>,
    ) {
        val oldUserGroupRoles = getUserGroupRoles(userGroupId)
        transactionSupport.doInTransaction {
            userGroupRoleRepository.deleteByUserGroupId(userGroupId.id)
            userGroupRoleRepository.saveAll(userGroupRoles.toDbUserGroupRoles(userGroupId))
        }
        val userGroupRolesToDelete = oldUserGroupRoles.filter { (role, userGroupRole) ->
            !userGroupRoles.containsKey(role) || userGroupRoles[role] != userGroupRole
        }

        userGroupPublisher.publishUserGroupRoles(
            userGroupId,
            userGroupRoles,
            userGroupRolesToDelete,
            waitForOffsetsBuilder
        )

        // Blocks on every offset collected so far, including those the caller added.
        // Stream.Builder can be built only once, so a builder passed here must not receive more
        // offsets afterwards.
        WaitForOffsets(waitForOffsetsBuilder.build()).waitForOffsets()
    }

    /**
     * Within one transaction block, first removes the profiles from each group they belonged to,
     * then removes each profile's role from every group's role map.
     */
    private fun removeDeletedProfilesFromUserGroups(
        deletedProfileIds: Set<ProfileId>
    ) {
        transactionSupport.doInTransaction {
            val profilesToDelete = findUserGroupMembersByProfileIds(deletedProfileIds)
                .groupBy({ UserGroupId(it.userGroupId) }, { ProfileId(it.profileId) })
            for ((userGroupId, membersToDelete) in profilesToDelete) {
                updateMembers(userGroupId, emptySet(), membersToDelete.toSet())
            }

            deletedProfileIds
                .map(ProfileId::id)
                .map { Role.profileRole(it) }
                .forEach { deleteUserGroupPermissionRole(it) }
        }
    }

    /**
     * Ids are deduplicated into a set and queried in chunks of 1000, and the partial results are
     * merged into one list.
     */
    private fun findUserGroupMembersByProfileIds(profileIds: Set<ProfileId>): List<DbUserGroupMember> {
        return profileIds.mapTo(mutableSetOf(), ProfileId::id)
            .chunked(1000) { userGroupMemberRepository.findByProfileIdIn(it) }
            .flatten()
    }

    /**
     * Returns null when the tenant has no such group, and the first match if there are several.
     */
    private fun findAllTenantUsersGroup(tenantId: TenantId) =
        userGroupRepository.findByAllTenantUsersIsTrueAndTenantId(tenantId.id).firstOrNull()

    companion object {

        // Offsets passed here are discarded, so callers using it never wait for them.
        private val NOOP_OFFSETS_CONSUMER = Consumer<WaitForOffsets> { }

        private val LOGGER = LoggerFactory.getLogger(UserGroupService::class.java)

        // Fixed name given to every all-tenant-users group that createOrGetAllTenantUsersGroup
        // creates.
        private const val TENANT_USER_GROUP_NAME = " "

        @VisibleForTesting
        internal fun Map<Role, UserGroupRole>.toDbUserGroupRoles(userGroupId: UserGroupId): List<DbUserGroupRole> {
            return map { (role, userGroupRole) ->
                DbUserGroupRole(
                    userGroupId = userGroupId.id,
                    role = role.toString(),
                    userGroupRole = userGroupRole,
                )
            }
        }

        @VisibleForTesting
        internal fun Collection<ProfileId>.toDbUserGroupMemberIds(userGroupId: UserGroupId): List<DbUserGroupMemberId> {
            return map { DbUserGroupMemberId(profileId = it.id, userGroupId = userGroupId.id) }
        }

        @VisibleForTesting
        internal fun Collection<DbUserGroupMemberId>.toDbUserGroupMembers(): List<DbUserGroupMember> =
            map { DbUserGroupMember(it) }
    }
}
