/*
 * Function object that renders a UserGroupId as its own toString() text.
 */
package de.braretix.people.config

import de.braretix.people.model.UserGroupId

internal object UserGroupIdToString : (UserGroupId) -> String {
    override fun invoke(userGroupId: UserGroupId) = userGroupId.toString()
}
