/*
 * Absence lookups that return only absences whose owning profile is active, not blocked and not
 * deleted.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbAbsence
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.Optional

@Repository
interface AbsenceRepository : JpaRepository<DbAbsence, Long> {

    @Query(
        """
        SELECT a FROM DbAbsence a 
        JOIN DbProfile p ON p.id = a.profileId
        WHERE a.profileId = :profileId
         AND p.active = TRUE
         AND p.blocked = FALSE
         AND p.deleted = FALSE
        """
    )
    /**
     * An inactive, blocked or deleted profile yields an empty Optional even when an absence row
     * exists, and more than one matching row makes the single-result query fail.
     */
    fun findAbsenceByProfileId(profileId: Long): Optional<DbAbsence>

    @Query(
        """
        SELECT a FROM DbAbsence a 
        JOIN DbProfile p ON p.id = a.profileId
        WHERE a.profileId IN :profileIds
         AND p.active = TRUE
         AND p.blocked = FALSE
         AND p.deleted = FALSE
        """
    )
    /**
     * Applies the same profile filter in bulk, so ids without a live profile are simply missing
     * from the list.
     */
    fun findAbsenceByProfileIdIn(profileIds: Collection<Long>): List<DbAbsence>
}
