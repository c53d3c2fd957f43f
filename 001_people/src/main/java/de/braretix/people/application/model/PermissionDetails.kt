package de.braretix.people.application.model

import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.permission.client.model.Role

/**
 * Details about permissions.
 *
 * @param permissions mapping of roles to what they resolve to.
 * @param groups mapping of group IDs to the information about them.
 * @param profiles mapping of profile IDs to the information about them.
 */
data class PermissionDetails(
    val permissions: Map<Role, UserGroupRole>,
    val groups: Map<UserGroupId, UserGroupDto>,
    val profiles: Map<ProfileId, ProfilePermissionModel>,
)
