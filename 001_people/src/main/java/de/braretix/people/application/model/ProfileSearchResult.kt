package de.braretix.people.application.model

import de.braretix.people.business.profile.model.Profile

/**
 * Profile search result.
 *
 * @param profile Profile search hit.
 * @param memberOfContextGroup Is this member of the context group of the search that produced this
 * result?
 */
data class ProfileSearchResult(
    val profile: Profile,
    val memberOfContextGroup: Boolean,
)
