package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbBirthdayReminderSubscription
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface BirthdayReminderSubscriptionRepository : JpaRepository<DbBirthdayReminderSubscription, Long> {

    /**
     * Returns the profile IDs of all active, non-deleted profiles that have
     * subscribed to birthday reminders, for the given tenant.
     */
    @Query(
        """
        SELECT s.profileId FROM DbBirthdayReminderSubscription s
        JOIN DbProfile p ON p.id = s.profileId
        WHERE p.tenantId = :tenantId AND p.active = TRUE AND p.deleted = FALSE
        """,
    )
    /**
     * The inner join also drops subscriptions whose profile row no longer exists. Stored
     * subscriptions of inactive or deleted profiles remain but are skipped here.
     */
    fun findSubscriberProfileIds(@Param("tenantId") tenantId: UUID): List<Long>
}
