/*
 * Records whether someone is absent, along with a free-text note.
 */
package de.braretix.people.model

data class Absence(
    val isAbsent: Boolean,
    val absenceNote: String
)
