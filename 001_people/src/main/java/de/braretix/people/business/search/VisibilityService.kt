/*
 * Looks up, for a batch of profile and user-group ids, the roles that may see each one, as role
 * strings. A single connector call covers the whole batch, keyed by canonical id strings. The
 * typed variants reuse that lookup and only narrow the map keys.
 */
package de.braretix.people.business.search

import de.braretix.people.business.search.model.SearchId
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector

import org.springframework.stereotype.Service

@Service
class VisibilityService(
    private val permissionRequestConnector: PermissionRequestConnector,
) {
    fun visibilities(searchIds: Set<SearchId>): Map<SearchId, Collection<String>> {
        val idsAsString = searchIds.mapTo(mutableSetOf()) { it.toCanonicalId() }
        val visibility = permissionRequestConnector.visibility(idsAsString)
        // Result keys are the original ids, so each connector entry is found again by recomputing
        // that id's canonical string.
        return searchIds.associateWith { getVisibilitiesAsStrings(visibility[it.toCanonicalId()]) }
    }

    fun visibilitiesForProfiles(profileIds: Set<ProfileId>) =
        visibilities(profileIds).mapKeys { it.key as ProfileId }

    fun visibilitiesForGroups(groupIds: Set<UserGroupId>) =
        visibilities(groupIds).mapKeys { it.key as UserGroupId }

    private fun getVisibilitiesAsStrings(visibilities: Set<Role>) =
        visibilities.mapTo(mutableSetOf()) { it.asString() }
}
