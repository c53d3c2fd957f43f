/*
 * Bulk reads and deletes of profile attributes by their owning profile ids.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbProfileAttribute
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ProfileAttributeRepository : JpaRepository<DbProfileAttribute, UUID> {

    fun findAllByProfileIdIn(profileIds: Iterable<Long>): List<DbProfileAttribute>

    /**
     * A derived delete loads the matching rows first and then removes them one by one.
     */
    fun deleteByProfileIdIn(profileIds: Iterable<Long>)
}
