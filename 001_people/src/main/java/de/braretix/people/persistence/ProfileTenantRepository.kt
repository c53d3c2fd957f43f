/*
 * Spring Data JPA repository for profile-tenant rows keyed by the composite id.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbProfileTenant
import de.braretix.people.persistence.model.DbProfileTenantId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ProfileTenantRepository :
    JpaRepository<DbProfileTenant, DbProfileTenantId> {
    /**
     * Derived delete queries load the matching rows and then remove each one, so they need a
     * surrounding transaction.
     */
    fun deleteByProfileIdIn(profileIds: Iterable<Long>)

    fun findAllByProfileIdIn(profileIds: Iterable<Long>): List<DbProfileTenant>
}
