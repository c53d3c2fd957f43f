/*
 * Spring application event that carries the set of deleted profile ids.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId

import org.springframework.context.ApplicationEvent

class ProfilesDeletedEvent(
    source: Any,
    val profileIds: Set<ProfileId>
) : ApplicationEvent(source)
