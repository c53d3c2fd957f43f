/*
 * Serializable profile-and-tenant pair; defaults make Kotlin emit a no-argument constructor.
 */
package de.braretix.people.persistence.model

import java.io.Serializable
import java.util.UUID

data class DbProfileTenantId(
    var profileId: Long = -1,
    var tenantId: UUID = UUID.randomUUID(),
) : Serializable
