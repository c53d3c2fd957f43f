/*
 * Spring application event that carries only the id of an updated user group.
 */
package de.braretix.people.business.event

import de.braretix.people.model.UserGroupId

import org.springframework.context.ApplicationEvent

class UserGroupUpdatedEvent(
    source: Any,
    val userGroupId: UserGroupId,
) : ApplicationEvent(source)
