/*
 * JPA entity holding one tenant's feature switches and absence polling interval in milliseconds,
 * with one row per tenantId.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "Config")
data class DbConfig(
    @Id var tenantId: UUID,
    var isBirthdayListEnabled: Boolean,
    var isAbsenceStatusEnabled: Boolean,
    var isAbsenceNoteEnabled: Boolean,
    var absencePollingIntervalInMs: Int,
    var scimOverrideJustGroups: Boolean,
) : DbAuditModel()
