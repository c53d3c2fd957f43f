/*
 * Groups a user group's id and name with two boolean flags.
 */
package de.braretix.people.application.model

import de.braretix.people.model.UserGroupId

data class UserGroupDto(
    val id: UserGroupId,
    val name: String,
    val imported: Boolean,
    val allTenantUsers: Boolean,
)
