/*
 * Spring application event for one user group, carrying the group's id plus separate sets of the
 * member profile ids that were added and removed.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId

import org.springframework.context.ApplicationEvent

class UserGroupMembersUpdatedEvent(
    source: Any,
    val userGroupId: UserGroupId,
    val addedMembers: Set<ProfileId>,
    val deletedMembers: Set<ProfileId>,
) : ApplicationEvent(source)
