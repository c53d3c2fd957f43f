package de.braretix.people.authorization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.domain.model.AbstractId;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Per-caller permission checks, obtained from AuthorizationContextProvider.forProfileAndTenant.
 * The has methods return raw results, may and mayAll reduce them to booleans, and the check
 * methods throw AuthorizationException subtypes.
 */
@ParametersAreNonnullByDefault
public interface AuthorizationContext {
  
  /**
   * The profile whose roles every check in this context is evaluated against.
   */
  @Nonnull
  ProfileId getProfileId();
  
  /**
   * The tenant this context was created for. AuthorizationContextImpl only returns it and does not
   * send it with permission requests.
   */
  @Nonnull
  TenantId getTenantId();
  
  /**
   * Checks if the user has the given set of roles.
   *
   * @param toCheck
   *     the roles to check
   *
   * @return a map from the roles in {@code toCheck} to the result (either {@code OK}, {@code
   *     NOT_FOUND} or {@code NOT_ALLOWED}).
   */
  @Nonnull
  ImmutableMap<Role, AuthorizationResult> has(Set<Role> toCheck);
  
  /**
   * Checks if the user has the given role
   *
   * @param toCheck
   *     the role to check
   *
   * @return {@code AuthorizationResult.OK} if the user has the role, {@code
   *     AuthorizationResult.NOT_FOUND} if the role doesn't exist and {@code
   *     AuthorizationResult.NOT_ALLOWED} if it exists, but the user doesn't have it. If no result
   *     is returned for the role it returns {@code NOT_ALLOWED}
   */
  @Nonnull
  AuthorizationResult has(Role toCheck);
  
  /**
   * Checks if the user may do something based on a single role.
   *
   * @param toCheck
   *     the role to check
   *
   * @return {@code true} only if the user has the role.
   */
  boolean may(Role toCheck);
  
  /**
   * Checks if the user may do something based on a set of roles.
   *
   * @param toCheck
   *     the roles to check
   *
   * @return {@code true} only if every returned result is {@code OK}.
   */
  boolean mayAll(Set<Role> toCheck);
  
  /**
   * Checks if the user has the given set of roles and throws AuthorizationException if the check is
   * not OK.
   *
   * @param toCheck
   *     the roles to check
   *
   * @throws NotFound
   *     if any of the roles don't exist
   * @throws NotAllowed
   *     if any of the roles are not allowed.
   */
  void check(Set<Role> toCheck) throws AuthorizationException;
  
  /**
   * Checks if the user has the given role and throws AuthorizationException if the check is not OK.
   *
   * @param toCheck
   *     the role to check
   *
   * @throws NotFound
   *     if the role doesn't exist
   * @throws NotAllowed
   *     if the role is not allowed.
   */
  void check(Role toCheck) throws AuthorizationException;
  
  /**
   * Checks if the user is authorized to perform {@code action} on {@code id} and throws
   * AuthorizationException
   *
   * @throws NotFound
   *     if the role doesn't exist
   * @throws NotAllowed
   *     if the role is not allowed.
   */
  void check(StaticAction action, AbstractId<?> id) throws AuthorizationException;
  
  /**
   * Given a list of roles to check, it will return only the roles that exist for this particular
   * user
   *
   * @param rolesToCheck
   *     a list of roles to select the existing ones for this particular user
   *
   * @return set of roles that exist for this user out of the role set provided
   */
  @Nonnull
  ImmutableSet<Role> filterRoles(Iterable<Role> rolesToCheck);
  
  /**
   * Checks for each of the given user roles that it has {@code roleToCheck} and throws
   * {@link NotAllowed} or {@link NotFound} otherwise.
   *
   * @param userRoles
   *     the roles to check one by one
   * @param roleToCheck
   *     the role each of the user roles must have
   */
  void check(Set<Role> userRoles, Role roleToCheck);
  
  /**
   * Returns the roles found for this particular user
   *
   * @return set of Roles for this particular user
   */
  @Nonnull
  ImmutableSet<Role> searchRoles();
  
}
