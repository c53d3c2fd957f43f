package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * A row means the profile wants birthday notifications for everyone in its tenant.
 */
@Entity
@Table(name = "BirthdayReminderSubscription")
data class DbBirthdayReminderSubscription(
    @Id var profileId: Long,
) : DbAuditModel()
