/*
 * Answers authorization queries for one profile by asking PermissionRequestConnector, with the
 * profile's permission role as the subject. The set-based has feeds has(Role), may and the
 * throwing check methods. Those methods map results that are missing from the reply in different
 * ways. isMemberOfTenant, filterRoles, searchRoles and check(userRoles, role) call the connector
 * directly.
 */
package de.braretix.people.authorization.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationException;
import de.braretix.people.authorization.NotAllowed;
import de.braretix.people.authorization.NotFound;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.model.AbstractId;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AuthorizationContextImpl implements AuthorizationContext {

    private final ProfileId _profileId;
    /**
     * Only returned by getTenantId; no query here passes it to the connector.
     */
    private final TenantId _tenantId;
    private final PermissionRequestConnector _permissionRequestConnector;

    // constructed by AuthorizationContextProviderImpl
    AuthorizationContextImpl(final ProfileId profileId, final TenantId tenantId,
            final PermissionRequestConnector permissionRequestConnector) {
        _profileId = profileId;
        _tenantId = tenantId;
        _permissionRequestConnector = permissionRequestConnector;
    }

    @Override
    public ProfileId getProfileId() {
        return _profileId;
    }

    @Override
    public TenantId getTenantId() {
        return _tenantId;
    }

    @Override
    public ImmutableMap<Role, AuthorizationResult> has(final Set<Role> toCheck) {
        // The profile is the only subject; the reply maps each requested role to its result and
        // may omit roles.
        return _permissionRequestConnector.hasRoles(toCheck, ImmutableSet.of(_profileId.asPermissionRole()));
    }

    @Override
    public AuthorizationResult has(final Role toCheck) {
        // A role absent from the reply counts as NOT_ALLOWED, so callers always get a non-null
        // result.
        final AuthorizationResult result = has(ImmutableSet.of(toCheck)).get(toCheck);

        if (result == null) {
            return AuthorizationResult.NOT_ALLOWED;
        } else {
            return result;
        }
    }

    @Override
    public boolean may(final Role toCheck) {
        // Any result other than OK, including NOT_FOUND, gives false.
        return has(toCheck) == AuthorizationResult.OK;
    }

    @Override
    public boolean mayAll(final Set<Role> toCheck) {
        // Every requested role must be OK; one missing from the result map counts as not allowed,
        // as in has(Role). An empty input set yields true.
        final ImmutableMap<Role, AuthorizationResult> result = has(toCheck);
        return toCheck.stream().allMatch(role -> AuthorizationResult.OK.equals(result.get(role)));
    }

    @Override
    public void check(final Set<Role> toCheck) throws AuthorizationException {
        final ImmutableMap<Role, AuthorizationResult> result = has(toCheck);

        // NOT_FOUND is checked first, and a role absent from the reply counts as NOT_FOUND here,
        // unlike in has(Role). With {a: OK, b: NOT_ALLOWED} for the request {a, b, c}, NotFound{c}
        // is thrown and b is not reported.
        final ImmutableSet<Role> notFound = toCheck.stream()
                .filter(role -> AuthorizationResult.NOT_FOUND.equals(result.getOrDefault(role, AuthorizationResult.NOT_FOUND)))
                .collect(ImmutableSet.toImmutableSet());
        if (!notFound.isEmpty()) {
            throw new NotFound(notFound);
        }

        // Reached only when no role was not found; roles with any result other than NOT_ALLOWED
        // pass, so an empty set never throws.
        final ImmutableSet<Role> notAllowed = toCheck.stream()
                .filter(role -> AuthorizationResult.NOT_ALLOWED.equals(result.get(role)))
                .collect(ImmutableSet.toImmutableSet());
        if (!notAllowed.isEmpty()) {
            throw new NotAllowed(notAllowed);
        }
    }

    @Override
    public void check(final Role toCheck) throws AuthorizationException {
        check(ImmutableSet.of(toCheck));
    }

    @Override
    public void check(final StaticAction action, final AbstractId<?> id) throws AuthorizationException {
        // Builds an item role from the action's name and the id's string form, then applies the
        // single-role check.
        check(Role.itemRole(action.getName(), id.asString()));
    }

    @Override
    public ImmutableSet<Role> filterRoles(final Iterable<Role> rolesToCheck) {
        return _permissionRequestConnector
                .filterRoles(rolesToCheck, ImmutableSet.of(_profileId.asPermissionRole()));
    }

    @Override
    public boolean isMemberOfTenant(final TenantId tenantId) {
        // The role comes from the argument's toString, not this context's tenant; a missing reply
        // entry counts as NOT_ALLOWED.
        Role role = Role.create(tenantId.toString());
        final ImmutableMap<Role, AuthorizationResult> results =
                _permissionRequestConnector.hasRoles(ImmutableSet.of(role), ImmutableSet.of(_profileId.asPermissionRole()));
        AuthorizationResult result = results.getOrDefault(role, AuthorizationResult.NOT_ALLOWED);
        return result == AuthorizationResult.OK;
    }

    @Override
    public void check(final Set<Role> userRoles, final Role roleToCheck) {
        // Makes one connector call per user role and stops at the first NOT_ALLOWED or NOT_FOUND;
        // an empty userRoles set passes without any call.
        userRoles.forEach(userRole -> {
            final ImmutableMap<Role, AuthorizationResult> results =
                    _permissionRequestConnector.hasRoles(ImmutableSet.of(roleToCheck), ImmutableSet.of(userRole));
            results.values().forEach(authorizationResult -> {
                if (authorizationResult.equals(AuthorizationResult.NOT_ALLOWED)) {
                    throw new NotAllowed(ImmutableSet.of(roleToCheck));
                }
                if (authorizationResult.equals(AuthorizationResult.NOT_FOUND)) {
                    throw new NotFound(ImmutableSet.of(roleToCheck));
                }

            });
        });

    }

    @Override
    public ImmutableSet<Role> searchRoles() {
        // Returns whatever roles the connector reports for the profile's permission role.
        return _permissionRequestConnector.searchRoles(_profileId.asPermissionRole());
    }
}
