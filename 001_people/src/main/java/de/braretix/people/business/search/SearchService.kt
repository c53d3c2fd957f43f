/*
 * Answers profile and user-group searches by passing the query to SolrIntegration, and keeps the
 * Solr index in step with changes to profiles and groups. Spring events for those changes become
 * two kinds of work: the ids are published to the people search index topic on Kafka, and profile
 * or group ids are handed to SolrIndexQueue for a full index. The Kafka listener in this class
 * reads those ids back in batches. It loads the current undeleted profiles, their group
 * memberships, the groups and the visibilities, then removes ids that no longer resolve and
 * indexes the rest. reindexAllGroups clears all group documents and publishes every group id so
 * the listener rebuilds them.
 */
package de.braretix.people.business.search

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.people.application.utils.OffsetBasedPageRequest
import de.braretix.people.business.event.ProfilesCreatedEvent
import de.braretix.people.business.event.ProfilesDeletedEvent
import de.braretix.people.business.event.ProfilesUpdatedEvent
import de.braretix.people.business.event.UserGroupCreatedOrPublishedEvent
import de.braretix.people.business.event.UserGroupDeletedEvent
import de.braretix.people.business.event.UserGroupMembersUpdatedEvent
import de.braretix.people.business.event.UserGroupRolesUpdatedEvent
import de.braretix.people.business.event.UserGroupUpdatedEvent
import de.braretix.people.business.profile.ProfileAttributeConfigService
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.Profile.Companion.toProfileSearchIndexModel
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.model.SearchId
import de.braretix.people.business.search.solr.SolrIntegration
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.business.search.solr.model.UserGroupSearchIndexModel
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.kafka.KafkaConfigurationProvider
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.utils.filterAndLogDeserializationErrors
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.Role
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.SearchType
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import java.time.LocalDate
import java.util.Optional

/**
 * The Kafka producer is the string producer; records sent through it carry the canonical id as key
 * and an empty string as value, so only the key matters to the consumer.
 */
@Service
class SearchService(
    private val solrIntegration: SolrIntegration,
    private val profileAttributeConfigService: ProfileAttributeConfigService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val visibilityService: VisibilityService,
    private val solrIndexQueue: SolrIndexQueue,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) private val kafkaProducer: KafkaCleaningProducer<String, String>
) {

    fun allProfiles(
        tenantId: TenantId?,
        searchString: String,
        searchFilter: List<SearchFilter>,
        searchRoles: Set<Role>,
        facetFilter: FacetFilter?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchReadModel> =
        solrIntegration.allProfiles(tenantId, searchString, searchFilter, searchRoles, facetFilter, groupId, offset, limit)

    fun birthdayList(
        tenantId: TenantId,
        currentDate: LocalDate,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchReadModel> =
        solrIntegration.birthdayList(tenantId, currentDate, searchRoles, offset, limit)

    /**
     * Paging comes from the member repository, not from Solr. The total is the repository count,
     * while the rows are whatever Solr returns for that page's ids. Facets are computed for the
     * whole group regardless of the page.
     */
    fun profilesInUserGroup(
        tenantId: TenantId,
        groupId: UserGroupId,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int,
        isTenantAdmin: Boolean
    ): PagedResult<ProfileSearchReadModel> {
        // With offset 20 and limit 10, the request covers members 20 to 29 of the group.
        val pageRequest = OffsetBasedPageRequest(offset.toLong(), limit)
        // Tenant admins page over every member row; other callers use findActiveByUserGroupId.
        val profileIds = if (isTenantAdmin)
            userGroupMemberRepository.findByUserGroupId(groupId.id, pageRequest)
        else
            userGroupMemberRepository.findActiveByUserGroupId(groupId.id, pageRequest)

        // Ids are collected into a set before the Solr lookup, so the row order comes from Solr
        // rather than from the repository page.
        val profiles = solrIntegration.getProfiles(profileIds.mapToSet { ProfileId(it.profileId) })
        val facets = solrIntegration.facetsForUserGroup(tenantId, groupId, searchRoles)
        return PagedResult(offset.toLong(), profileIds.totalElements, profiles.rows, facets)
    }

    fun allProfilesAndUserGroups(
        tenantId: TenantId?,
        searchString: String,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> =
        solrIntegration.allProfilesAndUserGroups(tenantId, searchString, searchRoles, offset, limit)

    fun findProfile(profileId: ProfileId, searchRoles: Set<Role>): ProfileSearchReadModel? {
        return solrIntegration.findProfile(profileId, searchRoles)
    }

    fun searchInNames(
        tenantId: TenantId,
        searchString: String,
        searchRoles: Set<Role>,
        types: Set<String>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> =
        solrIntegration.searchInNames(tenantId, searchString, searchRoles, types, offset, limit)

    fun getSearchableFields(): List<SearchField> {
        return profileAttributeConfigService.searchFields()
    }

    fun getSearchConfiguration(): List<ProfileAttributeConfig> {
        return profileAttributeConfigService.configuration.values.toList()
    }

    /**
     * Looks up one field's configuration; an empty Optional comes back when the field has no
     * entry.
     */
    fun getSearchConfiguration(searchField: SearchField): Optional<ProfileAttributeConfig> {
        return profileAttributeConfigService.configFor(searchField)
    }

    /**
     * Group documents are deleted first and rebuilt only as the listener consumes the published
     * ids. Until then, group searches return fewer results than before.
     */
    fun reindexAllGroups() {
        solrIntegration.deleteAllUserGroups()
        userGroupService.forAllUserGroups {
            this.queueReindexInPeopleCore(it.id)
        }
    }

    // listen to kafka
    @KafkaListener(
        id = SEARCH_INDEX_LISTENER_ID,
        topics = [PEOPLE_SEARCH_INDEX_TOPIC],
        containerFactory = "searchIndexQueueConsumerFactory",
        idIsGroup = false,
    )
    /**
     * Handles one batch of records. For example, a batch with keys P1, P2 and G1, where P2 is
     * deleted and G1 exists, deletes P2 from Solr and indexes P1 and G1.
     */
    internal fun onSearchIndex(records: ConsumerRecords<SearchId, String>) {
        log.debug("Update Solr for {} records", records.count())

        // Keys go into a set, so an id published several times in one batch is processed once.
        val searchIds = records.filterAndLogDeserializationErrors().mapToSet { it.key() }

        val profileIds = searchIds.filterIsInstance<ProfileId>().toSet()
        val userGroupIds = searchIds.filterIsInstance<UserGroupId>().toSet()

        // Visibilities are fetched for every id, including ids that end up deleted.
        val visibilities = visibilityService.visibilities(searchIds)

        val profiles = profileService.findUndeletedProfileByIds(profileIds)
        // Group memberships are loaded only for profiles that were found undeleted.
        val profileUserGroupIds = userGroupService.getUserGroupsForProfiles(profiles.keys)
        val userGroups = userGroupService.findAllByIds(userGroupIds)

        // ids resolving to neither an undeleted profile nor a group are removed from the index
        val deletedSearchIds = searchIds - profiles.keys - userGroups.keys

        val profileSearchIndexModels = profiles.values.map {
            // A profile with no groups or no visibilities passes null here, whereas a group with
            // no visibilities gets an empty set below.
            it.toProfileSearchIndexModel(profileUserGroupIds[it.id]?.toSet(), visibilities[it.id]?.toSet())
        }

        val userGroupSearchIndexModels = userGroups.values.map {
            UserGroupSearchIndexModel(
                it.id,
                it.name,
                it.tenantId,
                it.isImported,
                it.isAllTenantUsers,
                visibilities[it.id]?.toSet() ?: emptySet()
            )
        }

        // Deletion runs before indexing. The deleted set excludes every found key, so no id is
        // both deleted and indexed in the same batch.
        solrIntegration.delete(deletedSearchIds)
        solrIntegration.index(profileSearchIndexModels + userGroupSearchIndexModels)

        log.info(
            "Updating Solr with {} profiles and {} groups. Deleting {} profiles and groups.",
            profileSearchIndexModels.size,
            userGroupSearchIndexModels.size,
            deletedSearchIds.size
        )
    }

    @EventListener
    internal fun onProfilesUpdatedEvent(e: ProfilesUpdatedEvent) {
        // Updated profiles are both published for a rebuild through the listener and queued for a
        // full index.
        queueReindexInPeopleCore(e.updatedProfiles)
        queueFullIndex(e.updatedProfiles)
    }

    @EventListener
    internal fun onProfilesCreatedEvent(e: ProfilesCreatedEvent) {
        // Created profiles are only queued for a full index; no Kafka record is published for
        // them.
        queueFullIndex(e.createdProfiles.keys)
    }

    @EventListener
    internal fun onProfilesDeletedEvent(e: ProfilesDeletedEvent) {
        // Deleted profiles are published too, so the listener finds no undeleted profile for them
        // and removes their documents.
        queueReindexInPeopleCore(e.profileIds)
        queueFullIndex(e.profileIds)
    }

    @EventListener
    internal fun onUserGroupCreatedOrPublishedEvent(e: UserGroupCreatedOrPublishedEvent) {
        queueReindexInPeopleCore(e.userGroupId)
        queueFullIndex(e.userGroupId)
    }

    @EventListener
    internal fun onUserGroupUpdatedEvent(e: UserGroupUpdatedEvent) {
        queueReindexInPeopleCore(e.userGroupId)
        queueFullIndex(e.userGroupId)
    }

    @EventListener
    internal fun onUserGroupDeletedEvent(e: UserGroupDeletedEvent) {
        // Members are republished with the group because each profile document carries its group
        // ids.
        queueReindexInPeopleCore(setOf(e.userGroupId) + e.groupMembers)
        queueFullIndex(e.groupMembers)
        queueFullIndex(e.userGroupId)
    }

    @EventListener
    internal fun onUserGroupMembersUpdatedEvent(e: UserGroupMembersUpdatedEvent) {
        // Both added and removed members are republished, since the group ids in both sets of
        // profile documents change.
        queueReindexInPeopleCore(setOf(e.userGroupId) + e.addedMembers + e.deletedMembers)
        queueFullIndex(e.addedMembers + e.deletedMembers)
        queueFullIndex(e.userGroupId)
    }

    @EventListener
    internal fun onUserGroupRolesUpdatedEvent(e: UserGroupRolesUpdatedEvent) {
        // A roles change publishes the group and all its members.
        queueReindexInPeopleCore(setOf(e.userGroupId) + e.groupMembers)
        queueFullIndex(e.userGroupId)
        queueFullIndex(e.groupMembers)
    }

    /**
     * Publishes one record per id, with no batching.
     */
    private fun queueReindexInPeopleCore(searchIds: Collection<SearchId>) {
        searchIds.forEach { this.queueReindexInPeopleCore(it) }
    }

    /**
     * The send is asynchronous; the callback only logs failures and does not retry.
     */
    private fun queueReindexInPeopleCore(searchId: SearchId) {
        kafkaProducer.send(ProducerRecord(PEOPLE_SEARCH_INDEX_TOPIC, searchId.toCanonicalId(), "")) { metadata, ex ->
            logErrorCallback(metadata, ex)
        }
    }

    private fun queueFullIndex(userGroupId: UserGroupId) {
        // Wraps the single group id in a one-element list for the queue.
        solrIndexQueue.queueFullIndex(listOf(userGroupId.toSearchableId()), SearchType.USER_GROUP)
    }

    private fun queueFullIndex(profileIds: Collection<ProfileId>) {
        solrIndexQueue.queueFullIndex(profileIds.map { it.toSearchableId() }, SearchType.PROFILE)
    }

    companion object {
        const val SEARCH_INDEX_LISTENER_ID = "SearchIndexConsumer"
        /**
         * The same topic is used for publishing and for the listener, so this class feeds its own
         * consumer.
         */
        const val PEOPLE_SEARCH_INDEX_TOPIC = "just.people.search.index"
        private val log = LoggerFactory.getLogger(SearchService::class.java)

        /**
         * Runs as the send callback; it logs only when an exception is present and reads the topic
         * name from the metadata.
         */
        private fun logErrorCallback(metadata: RecordMetadata, exception: Exception?) {
            if (exception != null) {
                log.error("Could not publish to topic ${metadata.topic()}", exception)
            }
        }
    }
}
