/*
 * Composite key of DbUserGroupMember; its defaults provide a no-argument constructor.
 */
package de.braretix.people.persistence.model

import java.io.Serializable
import java.util.UUID

data class DbUserGroupMemberId(
        var profileId: Long = -1,
        var userGroupId: UUID = UUID.randomUUID()
) : Serializable
