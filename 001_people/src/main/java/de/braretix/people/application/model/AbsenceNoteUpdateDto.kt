/*
 * Request body with the new absence note, read from "absenceNote" and declared non-nullable,
 * unlike AbsenceDto.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AbsenceNoteUpdateDto @JsonCreator constructor(
    @JsonProperty("absenceNote")
    val absenceNote: String
)
