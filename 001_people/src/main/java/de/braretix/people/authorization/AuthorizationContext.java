/*
 * Declares the authorization queries a caller can run for one profile within one tenant. Roles can
 * be checked as a map of results, as a single result, as a boolean, or through check methods that
 * throw AuthorizationException subclasses. Further methods filter a role list, test tenant
 * membership, check a role against other given roles and list the profile's roles. In
 * AuthorizationContextImpl every query goes to a permission connector.
 */
package de.braretix.people.authorization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.model.AbstractId;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AuthorizationContext {

    @Nonnull
    ProfileId getProfileId();

    @Nonnull
    TenantId getTenantId();

    @Nonnull
    ImmutableMap<Role, AuthorizationResult> has(Set<Role> toCheck);

    @Nonnull
    AuthorizationResult has(Role toCheck);

    boolean may(Role toCheck);

    boolean mayAll(Set<Role> toCheck);

    void check(Set<Role> toCheck) throws AuthorizationException;

    void check(Role toCheck) throws AuthorizationException;

    void check(StaticAction action, AbstractId<?> id) throws AuthorizationException;

    @Nonnull
    ImmutableSet<Role> filterRoles(final Iterable<Role> rolesToCheck);

    boolean isMemberOfTenant(final TenantId tenantId);

    /**
     * Unlike the other check methods, in AuthorizationContextImpl the subjects are the given
     * userRoles, not this context's profile.
     */
    void check(Set<Role> userRoles, Role roleToCheck);

    @Nonnull
    ImmutableSet<Role> searchRoles();

}
