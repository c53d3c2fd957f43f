/*
 * JPA entity holding one absence row per profile, keyed by profileId. toAbsence copies the flag
 * and note into the Absence model.
 */
package de.braretix.people.persistence.model

import de.braretix.people.model.Absence
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "Absence")
data class DbAbsence(
    @Id var profileId: Long,
    var isAbsent: Boolean,
    var absenceNote: String
) : DbAuditModel() {
    companion object {
        fun DbAbsence.toAbsence() = Absence(isAbsent, absenceNote)
    }
}
