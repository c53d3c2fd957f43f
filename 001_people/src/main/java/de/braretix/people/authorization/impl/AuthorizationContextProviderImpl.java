/*
 * Spring service that hands out AuthorizationContext objects. Each call wraps the caller's profile
 * and tenant with the single injected PermissionRequestConnector. AuthorizationContextImpl's
 * constructor is package-private, so code outside the impl package obtains contexts only through
 * this provider.
 */
package de.braretix.people.authorization.impl;

import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationContextProvider;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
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
        // Creates a fresh context on every call with no caching; contexts share only the
        // connector, and their own fields are final.
        return new AuthorizationContextImpl(profileId, tenantId, _permissionRequestConnector);
    }

}
