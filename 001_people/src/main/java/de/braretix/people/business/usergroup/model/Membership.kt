/*
 * Parses a "<profileId>@<userGroupId>" string, which Jackson passes in as a single value, into a
 * profile id and a user group id. Both parts are split at the first '@'.
 */
package de.braretix.people.business.usergroup.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId

@JsonIgnoreProperties(ignoreUnknown = true)
data class Membership @JsonCreator constructor(val membership: String) {
    val userGroupId: UserGroupId
    val profileId: ProfileId

    // membership has the form "<profileId>@<userGroupId>"
    init {
        // For "p1@g7", indexOf gives 2, so the group text is "g7" and the profile text is "p1".
        val userGroupIdString = membership.substring(membership.indexOf("@") + 1)
        userGroupId = UserGroupId.parse(userGroupIdString)

        val profileIdString = membership.substring(0, membership.indexOf("@"))
        profileId = ProfileId.parse(profileIdString)
    }
}
