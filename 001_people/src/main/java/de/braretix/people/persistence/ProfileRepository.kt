/*
 * Profile lookups that skip soft-deleted rows, including streamed id lists and a search by
 * birthday date.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbProfile
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID
import java.util.stream.Stream

@Repository
interface ProfileRepository : JpaRepository<DbProfile, Long> {

    /**
     * Ids that are unknown or soft-deleted are silently dropped from the result.
     */
    fun findAllByDeletedIsFalseAndIdIn(profileIds: Iterable<Long>): List<DbProfile>

    /**
     * The returned Stream has to be consumed and closed inside an open transaction.
     */
    @Query("SELECT p.id FROM DbProfile p WHERE p.deleted = FALSE")
    fun findAllIdsByDeletedIsFalse(): Stream<Long>

    /**
     * Tenant-scoped version of the id stream, with the same transaction and closing requirements.
     */
    @Query("SELECT p.id FROM DbProfile p WHERE p.tenantId = :tenantId AND p.deleted = FALSE")
    fun findAllIdsByDeletedIsFalseAndTenantId(@Param("tenantId") tenantId: UUID): Stream<Long>

    /**
     * The right join would keep configs that have no profiles, but the profile conditions in WHERE
     * discard those rows, so only active profiles with a visible birthday in tenants with the
     * birthday list enabled remain; for example, month 2 and day 29 match only profiles born on 29
     * February.
     */
    @Query(
        """
        SELECT p 
        FROM DbProfile p
        RIGHT JOIN DbConfig c ON
            c.tenantId = p.tenantId
        WHERE
            c.isBirthdayListEnabled = TRUE
            AND p.active = TRUE
            AND p.deleted = FALSE
            AND p.birthdayVisibility != 'NONE'
            AND EXTRACT(MONTH FROM p.birthday) = :month
            AND EXTRACT(DAY FROM p.birthday) = :dayOfMonth
        """,
    )
    fun findProfilesByBirthday(@Param("month") month: Int, @Param("dayOfMonth") dayOfMonth: Int): List<DbProfile>
}
