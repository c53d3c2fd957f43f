/*
 * Supplies an AuthorizationContext bound to a profile and tenant, which callers obtain here rather
 * than constructing directly.
 */
package de.braretix.people.authorization;

import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AuthorizationContextProvider {

    @Nonnull
    AuthorizationContext forProfileAndTenant(ProfileId profileId, TenantId tenantId);
}
