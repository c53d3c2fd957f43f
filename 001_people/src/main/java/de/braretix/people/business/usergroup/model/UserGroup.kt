/*
 * Immutable record for one tenant's user group. The creator and importMethod fields can be null,
 * and two flags mark whether the group covers all tenant users or was imported.
 */
package de.braretix.people.business.usergroup.model

import de.braretix.people.business.misc.ImportMethod
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class UserGroup(
    val id: UserGroupId,
    val tenantId: TenantId,
    val name: String,
    val creator: ProfileId?,
    val isAllTenantUsers: Boolean,
    val isImported: Boolean,
    val importMethod: ImportMethod?
)
