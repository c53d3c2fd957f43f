/*
 * Spring application event that carries the set of updated profile ids.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId

import org.springframework.context.ApplicationEvent

class ProfilesUpdatedEvent(
    source: Any,
    val updatedProfiles: Set<ProfileId>
) : ApplicationEvent(source)
