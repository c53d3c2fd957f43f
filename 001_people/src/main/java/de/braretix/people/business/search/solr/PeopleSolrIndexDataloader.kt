/*
 * Builds search-index documents for the people app from profiles and user groups, and lists which
 * ids of each search type should be indexed. A batch of searchable ids is split into profile ids
 * and user-group ids. The matching rows, the profile attributes and the role visibility from the
 * permission service are loaded in bulk. Each loaded entity is then turned into a full-update
 * document, and every requested id is mapped to its document, or to null when nothing was built
 * for it. The reindex entry points run in read-only transactions and stream ids per type,
 * optionally for one tenant.
 */
package de.braretix.people.business.search.solr

import de.braretix.people.business.profile.ProfileAttributeConfigService
import de.braretix.people.business.search.model.SearchId
import de.braretix.people.business.search.model.SearchId.Companion.toSearchId
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.people.persistence.ProfileAttributeRepository
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbProfile
import de.braretix.people.persistence.model.DbProfileAttribute
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.stream.Stream

@Service
class PeopleSolrIndexDataloader(
    @Value("\${just.version}") private val justVersion: String,
    solrIndexQueue: SolrIndexQueue,
    private val userGroupRepository: UserGroupRepository,
    private val profileRepository: ProfileRepository,
    private val profileAttributeRepository: ProfileAttributeRepository,
    private val permissionRequestConnector: PermissionRequestConnector,
    private val profileAttributeConfigService: ProfileAttributeConfigService,
) : DefaultSolrIndexDataLoader(JustApp.PEOPLE, justVersion, solrIndexQueue) {

    /**
     * Answers one batch with a fixed number of bulk queries and one visibility request, rather
     * than one lookup per id, and joins the results in memory by id.
     */
    override fun loadFullData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialFullUpdateSolrDocument?> {
        val searchIds = ids.map { it.toSearchId() }

        // The sets collapse duplicate ids, and any id that converts to neither type is dropped
        // here.
        val profileIds = searchIds.filterIsInstance<ProfileId>().map(ProfileId::id).toSet()
        val userGroupIds = searchIds.filterIsInstance<UserGroupId>().map(UserGroupId::id).toSet()
        // When no id is usable, nothing is queried and an empty map is returned, so the caller
        // gets no keys at all, not even null ones.
        if (profileIds.isEmpty() && userGroupIds.isEmpty()) {
            return mapOf()
        } else {
            // Deleted profiles are not loaded, so their ids later map to null.
            val profilesById = profileRepository.findAllByDeletedIsFalseAndIdIn(profileIds).associateBy { ProfileId(it.id) }
            val profilesAttributes = profileAttributeRepository.findAllByProfileIdIn(profileIds)
            val attributesByProfileId = profilesAttributes.groupBy { ProfileId(it.profileId) }
            // Groups flagged as covering all tenant users are left out, so their ids also map to
            // null.
            val userGroupsById =
                userGroupRepository
                    .findAllById(userGroupIds)
                    .filter { ug: DbUserGroup -> !ug.allTenantUsers }
                    .associateBy { UserGroupId(it.id) }
            // The visibility answer is keyed by the string form of each id, which is why the
            // lookups below use toString on the typed id; ids it does not list get an empty role
            // set.
            val rolesById = permissionRequestConnector.visibility(userGroupsById.keys.map { it.toString() } + profilesById.keys.map { it.toString() })

            val solrDocumentsById =
                (
                    userGroupsById.entries.map { (userGroupId, userGroup) ->
                        userGroup.toSolrDocument(
                            rolesById[userGroupId.toString()] ?: emptySet(),
                        )
                    } +
                        profilesById.entries.map { (id, profile) ->
                            val visibleForRoles: Set<Role> = rolesById[id.toString()] ?: emptySet()
                            // A profile with no attribute rows still gets a document, with empty
                            // translated attributes.
                            val attributes: List<DbProfileAttribute> = attributesByProfileId.getOrDefault(id, listOf())
                            val translatedAttributes = this.translateAttribute(attributes)
                            return@map profile.toSolrDocument(
                                visibleForRoles,
                                translatedAttributes,
                            )
                        }
                ).associateBy(JustSocialFullUpdateSolrDocument::id)

            // Every requested id, including one that was not loaded, becomes a key; the ids
            // missing from the built documents get null values.
            return ids.associateWith(solrDocumentsById::get)
        }
    }

    /**
     * Overridden only to run the inherited reindex handling inside a read-only transaction.
     */
    @Transactional(readOnly = true)
    public override fun handleReindexForTypes(
        types: Set<SearchType?>,
        tenantId: TenantId?,
    ) {
        super.handleReindexForTypes(types, tenantId)
    }

    /**
     * Throws for any search type other than PROFILE and USER_GROUP.
     */
    @Transactional(readOnly = true)
    override fun getAllSearchableIdForType(
        type: SearchType,
        tenantId: TenantId?,
    ): Stream<SearchableId> =
        when (type) {
            // A null tenant means ids from all tenants; deleted profiles are skipped in both
            // cases.
            SearchType.PROFILE ->
                (
                    if (tenantId != null) {
                        profileRepository.findAllIdsByDeletedIsFalseAndTenantId(tenantId.value)
                    } else {
                        profileRepository.findAllIdsByDeletedIsFalse()
                    }
                ).map { ProfileId(it).toSearchableId() }

            // Unlike profiles, user groups are not filtered here, so groups that loadFullData
            // later drops can still be listed.
            SearchType.USER_GROUP ->
                (
                    if (tenantId != null) {
                        userGroupRepository.findIdsByTenantId(tenantId.value)
                    } else {
                        userGroupRepository.findAllIds()
                    }
                ).map { UserGroupId(it).toSearchableId() }

            else -> throw IllegalStateException("Unsupported searchType $type for ${handledApp()}")
        }

    /**
     * Merges the rows by attribute name. For example, rows dept=a and dept=b, where a translates
     * to [A1, A2] and b has no translation, give {dept=[A1, A2, b]}.
     */
    private fun translateAttribute(attributes: List<DbProfileAttribute>): Map<String, List<String>> {
        val translatedAttributes = mutableMapOf<String, MutableList<String>>()
        attributes.forEach { dbProfileAttribute: DbProfileAttribute ->
            val config = profileAttributeConfigService.configuration[dbProfileAttribute.name]
            // Rows whose attribute has no configuration, or is configured as not searchable, add
            // nothing.
            if (config != null && config.isSearchable) {
                val translation =
                    config.translatedValues[dbProfileAttribute.value].let { translatedValue ->
                        translatedValue.ifEmpty {
                            listOf(dbProfileAttribute.value)
                        }
                    }
                translatedAttributes.computeIfAbsent(dbProfileAttribute.name) { mutableListOf() }.addAll(translation)
            }
        }
        return translatedAttributes
    }

    companion object {
        /**
         * Both timestamps must be set; a null one throws NullPointerException and fails the whole
         * batch.
         */
        private fun DbUserGroup.toSolrDocument(visibleForRoles: Set<Role>): JustSocialFullUpdateSolrDocument =
            JustSocialFullUpdateSolrDocument(
                UserGroupId(id).toSearchableId(),
                name,
                JustApp.PEOPLE,
                SearchType.USER_GROUP,
                updatedAt!!,
                createdAt!!,
                TenantId(tenantId),
                visibleForRoles = visibleForRoles.mapTo(LinkedHashSet()) { it.asString() },
            )

        /**
         * The tenant may be null here, and the fixed attributes are always single-element lists
         * holding the image URL and the active and blocked flags as strings.
         */
        private fun DbProfile.toSolrDocument(
            visibleForRoles: Set<Role>,
            translatedAttributes: Map<String, List<String>>,
        ): JustSocialFullUpdateSolrDocument =
            JustSocialFullUpdateSolrDocument(
                ProfileId(id).toSearchableId(),
                DbProfile.getFullName(this),
                JustApp.PEOPLE,
                SearchType.PROFILE,
                modifiedAt,
                createdAt!!,
                tenantId?.let { TenantId(it) },
                visibleForRoles = visibleForRoles.mapTo(LinkedHashSet()) { it.asString() },
                translatedAttributes = translatedAttributes,
                attributes =
                    mapOf(
                        "IMAGE_URL" to listOf(imageUrl),
                        "ACTIVE" to listOf(active.toString()),
                        "BLOCKED" to listOf(blocked.toString()),
                    ),
            )
    }
}
