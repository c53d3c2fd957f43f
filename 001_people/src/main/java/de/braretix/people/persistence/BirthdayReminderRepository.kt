/*
 * Birthday reminder rows link a profileId to a reminderProfileId under a composite key, and these
 * queries read them from either side.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.people.persistence.model.DbBirthdayReminderId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface BirthdayReminderRepository : JpaRepository<DbBirthdayReminder, DbBirthdayReminderId> {

    @Query(
        "SELECT b.reminderProfileId FROM DbBirthdayReminder b WHERE b.profileId = :profileId AND b.reminderProfileId IN :profileIdsToCheck"
    )
    /**
     * Returns which candidate ids the profile has a reminder for; for example, profile 1 with
     * reminders for 5 and 9, checked against [5, 7], yields [5].
     */
    fun getBirthdayReminderProfileIds(
        @Param("profileId") profileId: Long,
        @Param("profileIdsToCheck") profileIdsToCheck: Iterable<Long>,
    ): List<Long>


    /**
     * Loads every reminder that points at any of the given profiles, whoever set it.
     */
    fun findByReminderProfileIdIn(reminderProfileIds: Iterable<Long>): List<DbBirthdayReminder>
}
