/*
 * Holds the user group values that go into the search index, together with the roles the group is
 * visible for, as a SearchIndexModel.
 */
package de.braretix.people.business.search.solr.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

class UserGroupSearchIndexModel(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isImported: Boolean,
    val isAllTenantUsers: Boolean,
    val visibleForRoles: Set<String>
) : SearchIndexModel
