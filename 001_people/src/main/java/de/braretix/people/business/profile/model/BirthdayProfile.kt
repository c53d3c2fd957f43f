/*
 * Holds the fields needed to show a profile's birthday and converts a search read model into one.
 * The conversion yields null when the day or month is unknown, so only profiles with a usable
 * birthday produce an instance.
 */
package de.braretix.people.business.profile.model

import com.fasterxml.jackson.annotation.JsonCreator

import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId

data class BirthdayProfile @JsonCreator constructor(
        val id: ProfileId,
        val firstName: String,
        val lastName: String,
        val title: String,
        val additionalTitle: String,
        val profileHash: String,
        val imageUrl: String,
        val birthDay: Int,
        val birthMonth: Int,
        val isBlocked: Boolean,
        val isActive: Boolean,
        val isReminderActive: Boolean
) {

    companion object {
        /**
         * This is an extension declared inside the companion, so callers must bring it into scope.
         * isReminderActive is true only when the id is in activeReminders. For example, birthDay
         * 14 with a null birthMonth returns null.
         */
        fun ProfileSearchReadModel.toBirthdayProfile(activeReminders: Set<ProfileId>) = if (birthDay == null || birthMonth == null) null
        else BirthdayProfile(
                id = id,
                firstName = firstName,
                lastName = lastName,
                title = title,
                additionalTitle = additionalTitle,
                profileHash = profileHash,
                imageUrl = imageUrl,
                birthDay = birthDay,
                birthMonth = birthMonth,
                isBlocked = blocked,
                isActive = active,
                isReminderActive = activeReminders.contains(id)
        )
    }
}
