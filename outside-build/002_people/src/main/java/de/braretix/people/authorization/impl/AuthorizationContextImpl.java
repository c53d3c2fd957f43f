/*
 * Answers permission questions for one profile by asking the PermissionRequestConnector. Every
 * call uses the profile's permission role as the subject, except check(userRoles, roleToCheck),
 * which uses each given role as the subject instead. The set-based has is the base for the
 * single-role has, may, mayAll and the role checks, so each of these makes one connector call per
 * invocation. The tenant id is stored and returned but takes no part in any query.
 */
package de.braretix.people.authorization.impl;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static de.braretix.permission.client.model.AuthorizationResult.NOT_ALLOWED;
import static de.braretix.permission.client.model.AuthorizationResult.NOT_FOUND;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.AuthorizationException;
import de.braretix.people.authorization.NotAllowed;
import de.braretix.people.authorization.NotFound;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.domain.model.AbstractId;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Implementation of {@link AuthorizationContext} taking the calling user's ProfileId and the desired TenantId. Calls {@link
 * PermissionRequestConnector} to check if the caller's profile is in relation to the roles in question, to determine if they have the required
 * access level or not.
 */
@ParametersAreNonnullByDefault
public class AuthorizationContextImpl implements AuthorizationContext {
  
  /**
   * Fixed at construction; one instance serves a single profile and tenant.
   */
  private final ProfileId                  _profileId;
  private final TenantId                   _tenantId;
  private final PermissionRequestConnector _permissionRequestConnector;
  
  /**
   * Package-private, so code outside this package cannot construct it directly.
   */
  AuthorizationContextImpl(
      final ProfileId profileId,
      final TenantId tenantId,
      final PermissionRequestConnector permissionRequestConnector)
  {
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
    return _permissionRequestConnector.hasRoles(toCheck, ImmutableSet.of(_profileId.asPermissionRole()));
  }
  
  @Override
  public AuthorizationResult has(final Role toCheck) {
    final AuthorizationResult result = has(ImmutableSet.of(toCheck)).get(toCheck);
    // A role missing from the connector's answer is treated as NOT_ALLOWED here, while check(Set)
    // treats a missing role as NOT_FOUND.
    if (result == null) {
      return AuthorizationResult.NOT_ALLOWED;
    }
    return result;
  }
  
  @Override
  public boolean may(final Role toCheck) {
    return AuthorizationResult.OK == has(toCheck);
  }
  
  /**
   * Only results the connector returned are inspected, so an empty answer, for example for an
   * empty toCheck, yields true.
   */
  @Override
  public boolean mayAll(final Set<Role> toCheck) {
    //noinspection SimplifyStreamApiCallChains
    return has(toCheck).values().stream().allMatch(AuthorizationResult.OK::equals);
  }
  
  @Override
  public void check(final Set<Role> toCheck) throws AuthorizationException {
    final ImmutableMap<Role, AuthorizationResult> result = has(toCheck);
    
    // Roles absent from the result count as not found, and not-found is reported before
    // not-allowed. For toCheck {A, B} with result {A=NOT_ALLOWED}, B is missing, so NotFound({B})
    // is thrown and A's denial is never reported.
    final ImmutableSet<Role> notFound =
        toCheck.stream().filter(role -> NOT_FOUND.equals(result.getOrDefault(role, NOT_FOUND)))
            .collect(toImmutableSet());
    if (!notFound.isEmpty()) {
      throw new NotFound(notFound);
    }
    
    final ImmutableSet<Role> notAllowed =
        toCheck.stream().filter(role -> AuthorizationResult.NOT_ALLOWED.equals(result.get(role)))
            .collect(toImmutableSet());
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
    // Builds the same role as StaticAction.itemRole; for example, WRITE on an id gives
    // Role.itemRole("WRITE", id.asString()).
    check(Role.itemRole(action.getName(), id.asString()));
  }
  
  @Override
  public ImmutableSet<Role> filterRoles(final Iterable<Role> rolesToCheck) {
    return _permissionRequestConnector.filterRoles(rolesToCheck, ImmutableSet.of(_profileId.asPermissionRole()));
  }
  
  @Override
  public void check(final Set<Role> userRoles, final Role roleToCheck) {
    // Each user role is queried separately as the subject against roleToCheck. The first non-OK
    // result throws, and an empty userRoles passes without any connector call.
    userRoles.forEach(userRole -> {
      final ImmutableMap<Role, AuthorizationResult> results =
          _permissionRequestConnector.hasRoles(ImmutableSet.of(roleToCheck), ImmutableSet.of(userRole));
      
      results.values().forEach(authorizationResult -> {
        if (authorizationResult.equals(NOT_ALLOWED)) {
          throw new NotAllowed(ImmutableSet.of(roleToCheck));
        }
        if (authorizationResult.equals(NOT_FOUND)) {
          throw new NotFound(ImmutableSet.of(roleToCheck));
        }
      });
    });
  }
  
  @Override
  public ImmutableSet<Role> searchRoles() {
    return _permissionRequestConnector.searchRoles(_profileId.asPermissionRole());
  }
}
