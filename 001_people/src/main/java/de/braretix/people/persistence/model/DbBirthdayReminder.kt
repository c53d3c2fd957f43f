/*
 * JPA entity for one reminder link between two profiles, keyed by the pair profileId and
 * reminderProfileId through DbBirthdayReminderId. The extra constructor and getId convert between
 * the entity and its key.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

@Entity
@Table(name = "BirthdayReminder")
@IdClass(DbBirthdayReminderId::class)
data class DbBirthdayReminder(
    @Id var profileId: Long,
    @Id var reminderProfileId: Long,
) : DbAuditModel() {
    constructor(id: DbBirthdayReminderId) : this(id.profileId, id.reminderProfileId)

    companion object {
        fun DbBirthdayReminder.getId() = DbBirthdayReminderId(profileId, reminderProfileId)
    }
}
