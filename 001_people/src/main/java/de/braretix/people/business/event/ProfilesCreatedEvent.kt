/*
 * Spring application event that maps each newly created profile id to its tenant id, which may be
 * null.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId

import org.springframework.context.ApplicationEvent

class ProfilesCreatedEvent(
    source: Any,
    val createdProfiles: Map<ProfileId, TenantId?>
) : ApplicationEvent(source)
