/*
 * Lists and deletes external links within one tenant.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbExternalLink
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ExternalLinkRepository : JpaRepository<DbExternalLink, UUID> {
    fun findByTenantId(tenantId: UUID): List<DbExternalLink>
    /**
     * Removes only the ids that also belong to the tenant, so ids owned by other tenants are left
     * untouched.
     */
    fun deleteByTenantIdAndIdIn(tenantId: UUID, ids: List<UUID>)
}
