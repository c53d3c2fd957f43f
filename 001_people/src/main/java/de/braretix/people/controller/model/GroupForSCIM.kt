/*
 * Carries a user group's id, name, member profile ids as a set, and tenant as immutable data.
 */
package de.braretix.people.controller.model

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class GroupForSCIM(
    val id: UserGroupId,
    val name: String,
    val members: Set<ProfileId>,
    val tenantId: TenantId
)
