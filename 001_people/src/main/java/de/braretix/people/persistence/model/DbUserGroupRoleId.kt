/*
 * Pairs a user group UUID with a role string as one serializable value.
 */
package de.braretix.people.persistence.model

import java.io.Serializable
import java.util.UUID

data class DbUserGroupRoleId(
    var userGroupId: UUID = UUID.randomUUID(),
    var role: String = ""
) : Serializable
