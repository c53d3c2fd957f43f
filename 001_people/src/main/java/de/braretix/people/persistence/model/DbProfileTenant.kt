/*
 * JPA entity for one profile-tenant link row, keyed by its profileId and tenantId pair.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@IdClass(DbProfileTenantId::class)
@Table(name = "ProfileTenant")
data class DbProfileTenant(
    @Id var profileId: Long,
    @Id var tenantId: UUID,
) : DbAuditModel() {
    constructor(id: DbProfileTenantId) : this(id.profileId, id.tenantId)

    companion object {
        // Rebuilds the composite key from the entity's fields. Callers must import it from the
        // companion object.
        fun DbProfileTenant.getId() = DbProfileTenantId(profileId, tenantId)
    }
}
