/*
 * Carries a person's absence status and note as JSON. Either field may be null, and the status
 * uses the key "absent".
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import de.braretix.people.config.FeatureConfig
import de.braretix.people.model.Absence

data class AbsenceDto @JsonCreator constructor(
    @JsonProperty("absent")
    val isAbsent: Boolean?,
    @JsonProperty("absenceNote")
    val absenceNote: String?
) {
    companion object {
        /**
         * Copies each field only when its FeatureConfig flag is on. A disabled feature yields null
         * instead of the stored value.
         */
        fun Absence.toAbsenceDto(config: FeatureConfig) = AbsenceDto(
            isAbsent = if (config.isAbsenceStatusEnabled) isAbsent else null,
            absenceNote = if (config.isAbsenceNoteEnabled) absenceNote else null,
        )
    }
}
