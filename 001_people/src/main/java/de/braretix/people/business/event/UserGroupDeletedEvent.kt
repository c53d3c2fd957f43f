/*
 * Spring application event for a deleted user group, carrying the group's id and its member
 * profile ids as a set.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId

import org.springframework.context.ApplicationEvent

class UserGroupDeletedEvent(
    source: Any,
    val userGroupId: UserGroupId,
    val groupMembers: Set<ProfileId>,
) : ApplicationEvent(source)
