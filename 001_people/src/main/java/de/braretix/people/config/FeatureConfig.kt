/*
 * Immutable copy of a tenant's feature settings, built from the mutable persisted DbConfig through
 * a companion extension function.
 */
package de.braretix.people.config

import de.braretix.people.persistence.model.DbConfig

data class FeatureConfig(
    val isBirthdayListEnabled: Boolean,
    val isAbsenceStatusEnabled: Boolean,
    val isAbsenceNoteEnabled: Boolean,
    val absencePollingIntervalInMs: Int,
    val scimOverrideJustGroups: Boolean
) {
    companion object {
        fun DbConfig.toFeatureConfig(): FeatureConfig {
            // Fields are passed by position, so this order must match the constructor's parameter
            // order.
            return FeatureConfig(
                isBirthdayListEnabled, isAbsenceStatusEnabled, isAbsenceNoteEnabled,
                absencePollingIntervalInMs, scimOverrideJustGroups
            )
        }
    }
}
