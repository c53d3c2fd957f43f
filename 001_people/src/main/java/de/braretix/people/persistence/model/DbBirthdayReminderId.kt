/*
 * Composite key of two profile ids, compared by value through the data class's equals and
 * hashCode.
 */
package de.braretix.people.persistence.model

import java.io.Serializable

data class DbBirthdayReminderId(
        var profileId: Long = -1,
        var reminderProfileId: Long = -1
) : Serializable
