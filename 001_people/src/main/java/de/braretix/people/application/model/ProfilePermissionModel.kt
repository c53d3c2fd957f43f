package de.braretix.people.application.model

import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId

/**
 * Profile information for permission UI.
 *
 * @param id ID of the profile.
 * @param firstName First name.
 * @param lastName Last name.
 * @param title Title.
 * @param additionalTitle additional title.
 * @param imageUrl URL of image.
 * @param blocked whether the user has been blocked.
 * @param active whether the user account is active.
 */
data class ProfilePermissionModel(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val title: String,
    val additionalTitle: String,
    val imageUrl: String,
    val blocked: Boolean,
    val active: Boolean,
) {
    companion object {
        @JvmStatic
        fun fromSearchReadModel(profile: ProfileSearchReadModel) = ProfilePermissionModel(
            id = profile.id,
            firstName = profile.firstName,
            lastName = profile.lastName,
            title = profile.title,
            additionalTitle = profile.additionalTitle,
            imageUrl = profile.imageUrl,
            blocked = profile.blocked,
            active = profile.active,
        )
    }
}
