/*
 * Spring application event that carries a map from each profile id to its set of tenant ids.
 */
package de.braretix.people.business.event

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import org.springframework.context.ApplicationEvent

class ProfileTenantsUpdatedEvent(source: Any, val updatedProfileTenants: Map<ProfileId, Set<TenantId>>) : ApplicationEvent(source)
