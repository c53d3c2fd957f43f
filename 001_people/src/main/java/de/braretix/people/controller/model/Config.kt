/*
 * Bundles read-only values: the current user's profile id, permission flags, feature switches,
 * external search URL and field id, and an absence polling interval in milliseconds.
 */
package de.braretix.people.controller.model

import de.braretix.people.model.ProfileId

class Config(
    val currentUser: ProfileId,
    val isMayCreateUserGroups: Boolean,
    val externalSearchUrl: String,
    val externalSearchProfileFieldId: String,
    val isExternalLinksConfigured: Boolean,
    val isMayManageTenant: Boolean,
    val isMayExportUsers: Boolean,
    val isBirthdayListEnabled: Boolean,
    val isAbsenceStatusEnabled: Boolean,
    val isAbsenceNoteEnabled: Boolean,
    val absencePollingIntervalInMs: Int
)
