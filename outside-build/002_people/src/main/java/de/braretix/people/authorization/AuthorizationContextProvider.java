/*
 * Creates an AuthorizationContext bound to one profile and one tenant, through which that user's
 * role checks are then made.
 */
package de.braretix.people.authorization;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AuthorizationContextProvider {
  
  @Nonnull
  AuthorizationContext forProfileAndTenant(ProfileId profileId, TenantId tenantId);
  
}
