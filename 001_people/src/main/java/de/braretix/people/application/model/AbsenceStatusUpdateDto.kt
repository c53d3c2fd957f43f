/*
 * Request body with the new absence flag, read from the JSON key "absent" and declared
 * non-nullable.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AbsenceStatusUpdateDto @JsonCreator constructor(
    @JsonProperty("absent")
    val isAbsent: Boolean
)
