/*
 * Spring application event that names a single user group by id and carries no other data.
 */
package de.braretix.people.business.event

import de.braretix.people.model.UserGroupId

import org.springframework.context.ApplicationEvent

class UserGroupCreatedOrPublishedEvent(
    source: Any,
    val userGroupId: UserGroupId,
) : ApplicationEvent(source)
