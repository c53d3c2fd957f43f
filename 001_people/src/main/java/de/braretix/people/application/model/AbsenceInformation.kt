/*
 * Carries an absence flag and an optional note, both read from JSON.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AbsenceInformation
/**
 * Jackson fills isAbsent from the JSON key "absent", and a missing key gives null.
 */
@JsonCreator
constructor(
    @JsonProperty("absent") val isAbsent: Boolean?,
    @JsonProperty("absenceNote") val absenceNote: String?
)
