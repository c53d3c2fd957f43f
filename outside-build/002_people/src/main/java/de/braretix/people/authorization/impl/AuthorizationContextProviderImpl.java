/*
 * Spring service that hands out a new AuthorizationContextImpl per call, each bound to the given
 * profile and tenant and sharing the single injected PermissionRequestConnector.
 */
package de.braretix.people.authorization.impl;

import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationContextProvider;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class AuthorizationContextProviderImpl implements AuthorizationContextProvider {
  
  private final PermissionRequestConnector _permissionRequestConnector;
  
  public AuthorizationContextProviderImpl(final PermissionRequestConnector permissionRequestConnector) {
    _permissionRequestConnector = permissionRequestConnector;
  }
  
  @Override
  public AuthorizationContext forProfileAndTenant(final ProfileId profileId, final TenantId tenantId) {
    // No caching: two calls with the same profile and tenant return distinct contexts that query
    // the connector independently.
    return new AuthorizationContextImpl(
        profileId,
        tenantId,
        _permissionRequestConnector
    );
  }
  
}
