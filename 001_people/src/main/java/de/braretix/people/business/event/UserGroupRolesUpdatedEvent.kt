/*
 * Spring application event for a change to a user group's roles, carrying the group id and its
 * member profile ids.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId

import org.springframework.context.ApplicationEvent

class UserGroupRolesUpdatedEvent(
    source: Any,
    val userGroupId: UserGroupId,
    val groupMembers: Set<ProfileId>,
) : ApplicationEvent(source)
