/*
 * Search model for a user group: it holds the group's id, name, imported and all-tenant-users
 * flags, and is tagged with the fixed USER_GROUP type string.
 */
package de.braretix.people.business.search.solr.model

import de.braretix.people.model.UserGroupId

import javax.annotation.ParametersAreNonnullByDefault

@ParametersAreNonnullByDefault
data class UserGroupSearchModel(
        val id: UserGroupId,
        val name: String,
        val imported: Boolean,
        val allTenantUsers: Boolean
) : SearchModel {
    val type: String = USER_GROUP

    companion object {
        const val USER_GROUP = "USER_GROUP"
    }
}
