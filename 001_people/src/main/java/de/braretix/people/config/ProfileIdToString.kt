/*
 * Function object that renders a ProfileId as its own toString() text.
 */
package de.braretix.people.config

import de.braretix.people.model.ProfileId

internal object ProfileIdToString : (ProfileId) -> String {
    override fun invoke(profileId: ProfileId) = profileId.toString()
}
