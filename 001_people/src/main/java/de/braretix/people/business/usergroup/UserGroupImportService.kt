/*
 * Imports user groups and their memberships from two Kafka topics, and creates or replaces groups
 * sent over SCIM, keeping the repository and published groups in step. The Kafka listeners and the
 * SCIM create path all go through importUserGroup, which picks one of four actions from the stored
 * state: insert, fill in a placeholder, keep, or rename. Membership records can name groups that
 * do not exist yet. Those groups first get a placeholder named NOT_YET_IMPORTED, which a later
 * group record fills in with its tenant and name and then publishes. importUserGroup and
 * createOrReplaceScimGroup lock the same instance, so their lookup-then-save steps do not
 * interleave.
 */
package de.braretix.people.business.usergroup

import com.google.common.collect.ImmutableMap

import de.braretix.people.authorization.NotAllowed
import de.braretix.people.business.usergroup.model.IsMember
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroupImportModel
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel
import de.braretix.people.config.ConfigService
import de.braretix.people.controller.model.GroupForSCIM
import de.braretix.people.controller.model.GroupFromSCIM
import de.braretix.people.controller.model.GroupFromSCIM.Companion.toImportModel
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.exceptions.ResourceConflictException
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.people.persistence.transaction.TransactionCallback
import de.braretix.people.persistence.transaction.TransactionSupport
import de.braretix.people.utils.abbreviate
import de.braretix.people.utils.filterAndLogDeserializationErrors
import de.braretix.permission.client.model.Role

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupImportService(
        private val userGroupService: UserGroupService,
        private val userGroupRepository: UserGroupRepository,
        private val configService: ConfigService,
        private val transactionSupport: TransactionSupport
) {

    @KafkaListener(
            id = USER_GROUP_LISTENER_ID,
            containerFactory = "userGroupImportConsumerFactory",
            topics = [USER_GROUP_TOPIC],
            idIsGroup = false
    )
    /**
     * Handles a batch from the group topic one record at a time. A null value is a tombstone and
     * deletes the group under the record key, and the !! makes that key mandatory. Any other value
     * becomes an import model whose name is cut to MAX_GROUP_NAME_LENGTH.
     */
    internal fun onUserGroupImported(records: ConsumerRecords<UserGroupId, UserGroupKafkaModel?>) {
        records.filterAndLogDeserializationErrors().forEach {
            val userGroupId = it.key()
            val userGroup = it.value()
            if (userGroup == null) {
                LOG.info("Deleting user groups")
                userGroupService.deleteUserGroup(userGroupId!!)
            } else {
                LOG.info("Importing user groups")
                importUserGroup(UserGroupImportModel(
                        userGroupId,
                        userGroup.name.enforceMaxGroupNameLength(),
                        userGroup.tenantId,
                        userGroup.importMethod)
                )
            }
        }
    }

    @KafkaListener(
            id = USER_GROUP_MEMBER_LISTENER_ID,
            containerFactory = "userGroupMemberImportConsumerFactory",
            topics = [USER_GROUP_MEMBER_TOPIC],
            idIsGroup = false
    )
    /**
     * Only keys go into the save and delete lists, so both lists hold Membership objects. Example:
     * records A→present, B→null and A→null in one batch reduce to A→null and B→null. That gives no
     * saves and deletes for both A and B.
     */
    internal fun onUserGroupMemberImported(records: ConsumerRecords<Membership, IsMember?>) {

        // Only the latest record per membership is kept
        val recordsByKey = records.filterAndLogDeserializationErrors().associateBy {
            it.key().membership
        }

        // partition the records by value nullness. Thus forming two lists of membership it should save vs delete
        val (membersToSave, membersToDelete) = recordsByKey.values.partition({
            // No membership at all does the same as an explicit delete order.
            // Basically a missing entry is also a delete command in kafka Land.
            it.value() != null
        }).let { (save, delete) -> save.map { it.key() } to delete.map { it.key() } }

        LOG.info("Importing user groups members: addMembers ${membersToSave.map { it.membership }}, deleteMembers ${membersToDelete.map { it.membership }}")

        // Create not yet imported groups for groups that do not exist yet
        membersToSave.map { it.userGroupId }.toSet().forEach({
            // Only groups named by saves are checked. A missing group gets a placeholder before
            // updateMembers runs, so each saved membership has a group row to point at, while
            // deletes for unknown groups create nothing.
            if (!userGroupService.findUserGroup(it).isPresent) {
                importUserGroup(UserGroupImportModel.createNotYetImported(it))
            }
        })

        userGroupService.updateMembers(membersToSave, membersToDelete)
        LOG.info("Import done")
    }

    /**
     * The lock is the service instance, which createOrReplaceScimGroup also uses, so the
     * find-then-save below cannot interleave with another synchronized call on this instance.
     */
    @Synchronized
    internal fun importUserGroup(userGroupImportModel: UserGroupImportModel) {
        val userGroupId = userGroupImportModel.userGroupId
        val userGroup = userGroupRepository.findById(userGroupId.id).orElse(null)
        // The cases are checked in order. With no row, the group is inserted. A stored placeholder
        // takes the incoming tenant and name and is published now, because saveImportedUserGroup
        // skipped it. An incoming placeholder for an existing group changes nothing. Anything else
        // is a rename. Example: a membership record creates placeholder G, then group record G
        // named 'Sales' turns it into 'Sales' and publishes it.
        when {
            userGroup == null -> saveImportedUserGroup(userGroupImportModel)
            userGroup.name == UserGroupImportModel.NOT_YET_IMPORTED -> {
                // update tenant id if user group was created via adding user members and tenant is not set
                userGroupRepository.save(
                        userGroup.copy(tenantId = userGroupImportModel.tenantId.id, name = userGroupImportModel.name.enforceMaxGroupNameLength())
                )
                userGroupService.publishUserGroup(userGroupId, getDefaultPermissions(userGroupImportModel))
            }
            userGroupImportModel.name == UserGroupImportModel.NOT_YET_IMPORTED -> {
                // user group already exists, no need to do anything
            }
            else -> userGroupService.renameUserGroup(userGroupId, userGroupImportModel.name.enforceMaxGroupNameLength())
        }
    }

    /**
     * Inserts or overwrites the row built by toDbUserGroup. Publishing with default permissions is
     * skipped for placeholders, so they stay unpublished until real group data arrives.
     */
    internal fun saveImportedUserGroup(userGroup: UserGroupImportModel) {
        userGroupRepository.save(userGroup.toDbUserGroup())
        if (userGroup.name != UserGroupImportModel.NOT_YET_IMPORTED) {
            userGroupService.publishUserGroup(
                    userGroupId = userGroup.userGroupId,
                    permissions = getDefaultPermissions(userGroup)
            )
        }
    }

    /**
     * The transaction runs inside the lock, so a concurrent request only looks for the group after
     * this one has committed it.
     */
    @Synchronized
    fun createOrReplaceScimGroup(group: GroupFromSCIM, tenantId: TenantId): GroupForSCIM = transactionSupport.doInTransaction(TransactionCallback {
        // With the tenant flag on, an unknown SCIM id can attach to an existing group by name.
        // Example: if no group has the id but exactly one group in the tenant is named 'Sales',
        // that group is replaced and keeps its own id, while two such groups raise a conflict.
        // With the flag off, any existing id is a conflict.
        val overrideJustGroups = configService.getFeatureConfig(tenantId).scimOverrideJustGroups
        if (overrideJustGroups) {
            val existingGroup = userGroupService.findUserGroup(group.id)
            if (existingGroup.isPresent) {
                replaceScimGroup(group.id, group, tenantId)
            } else {
                val existingGroupsByName = userGroupService.findUserGroupsByName(group.name, tenantId)
                when (existingGroupsByName.size) {
                    0 -> createScimGroup(group, tenantId)
                    1 -> replaceScimGroup(existingGroupsByName.single().id, group, tenantId)
                    else -> throw ResourceConflictException(
                            "Multiple user groups with name ${group.name} exist. To connect an " +
                                    "imported user group with an existing one, only one group of that" +
                                    " name may exist."
                    )
                }
            }
        } else {
            if (userGroupService.findUserGroup(group.id).isPresent) {
                throw ResourceConflictException("User group with id ${group.id} already exists.")
            } else {
                createScimGroup(group, tenantId)
            }
        }
    })!!

    @Transactional
    fun replaceScimGroup(id: UserGroupId, group: GroupFromSCIM, tenantId: TenantId): GroupForSCIM {

        // Groups of another tenant and allTenantUsers groups are refused before anything is
        // written. After that, the row is overwritten from the SCIM data, the members are
        // replaced, and both are read back so the response shows what was stored.
        val existingGroup = userGroupService.findUserGroup(id)
                .orElseThrow { NotFoundException("Group with id $id does not exist.", id.toString()) }
        if (tenantId != existingGroup.tenantId) {
            throw NotAllowed("Tried to update group in wrong tenant: GroupId $id" +
                    " - Supplied TenantId: $tenantId," +
                    " Actual TenantId: ${existingGroup.tenantId}")
        }
        if (existingGroup.isAllTenantUsers) {
            throw NotAllowed("You must not change the group with id '${group.id}'. It is an allTenantUsers group.")
        }

        saveImportedUserGroup(group.toImportModel(id, tenantId))

        userGroupService.replaceMembers(id, group.members)

        val updatedGroup = userGroupService.getUserGroup(id)
        val updatedMembers = userGroupService.getMembersOfGroup(id)

        return GroupForSCIM(
                id = updatedGroup.id,
                name = updatedGroup.name,
                tenantId = updatedGroup.tenantId,
                members = updatedMembers
        )
    }

    private fun createScimGroup(group: GroupFromSCIM, tenantId: TenantId): GroupForSCIM {
        // Goes through importUserGroup, so a placeholder row with this id is filled in rather than
        // inserted again. Members are then only added, with an empty removal set.
        importUserGroup(group.toImportModel(tenantId = tenantId))
        val importedGroup = userGroupService.findUserGroup(group.id).orElseThrow {
            NotFoundException("Could not find newly imported user group ${group.id}", group.id.toString())
        }

        userGroupService.updateMembers(group.id, group.members, setOf())

        val members = userGroupService.getMembersOfGroup(group.id)

        return GroupForSCIM(
                id = importedGroup.id,
                name = importedGroup.name,
                tenantId = importedGroup.tenantId,
                members = members
        )
    }

    companion object {
        /**
         * Passes the name through abbreviate with a width of MAX_GROUP_NAME_LENGTH (255). It is
         * applied wherever this service stores or renames a group name.
         */
        fun String.enforceMaxGroupNameLength(): String = abbreviate(value = this, maxWidth = MAX_GROUP_NAME_LENGTH)

        private fun UserGroupImportModel.toDbUserGroup(): DbUserGroup = DbUserGroup(
                userGroupId.id,
                tenantId.id,
                name.enforceMaxGroupNameLength(),
                null,
                false,
                true,
                importMethod
        )

        const val USER_GROUP_TOPIC = "just.people.import.userGroup"
        const val USER_GROUP_MEMBER_TOPIC = "just.people.import.userGroupMembers"

        private const val USER_GROUP_LISTENER_ID = "userGroupImportConsumer"
        private const val USER_GROUP_MEMBER_LISTENER_ID = "userGroupMemberImportConsumer"

        const val MAX_GROUP_NAME_LENGTH = 255

        private val LOG = LoggerFactory.getLogger(UserGroupImportService::class.java)

        /**
         * Grants READER under the role built from the group's own id. This is the only entry in
         * the map passed whenever this service publishes a group.
         */
        private fun getDefaultPermissions(userGroupImportModel: UserGroupImportModel): ImmutableMap<Role, UserGroupRole> {
            return ImmutableMap.of(Role.userGroupRole(userGroupImportModel.userGroupId.id), UserGroupRole.READER)
        }
    }
}
