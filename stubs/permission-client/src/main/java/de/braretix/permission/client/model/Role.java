// Stand-in for the maker's permission client library: a role as the permission service names it.
// Forms: PROFILE,<n> | USER_GROUP,<uuid> | TENANT,<uuid> | <ACTION>@<itemId> | <APP>_APP,<app>,<uuid> | SUPERADMIN.
package de.braretix.permission.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Role {
  public static final Role SUPERADMIN = new Role("SUPERADMIN");

  private final String _role;

  private Role(String role) {
    Preconditions.checkArgument(!role.isBlank(), "empty role");
    _role = role;
  }

  /** Parses the string form written by {@link #asString()}; map keys and stored rows go through here. */
  @JsonCreator
  @Nonnull
  public static Role create(String role) {
    return SUPERADMIN._role.equals(role) ? SUPERADMIN : new Role(role);
  }

  @Nonnull
  public static Role itemRole(String action, String itemId) {
    Preconditions.checkArgument(action.indexOf('@') < 0, "action must not contain @: %s", action);
    return new Role(action + "@" + itemId);
  }

  @Nonnull
  public static Role profileRole(long profileId) {
    return new Role("PROFILE," + profileId);
  }

  @Nonnull
  public static Role userGroupRole(UUID userGroupId) {
    return new Role("USER_GROUP," + userGroupId);
  }

  @Nonnull
  public static Role read(String itemId) {
    return itemRole("READ", itemId);
  }

  @Nonnull
  public static Role reader(String itemId) {
    return itemRole("READER", itemId);
  }

  @Nonnull
  public static Role manage(String itemId) {
    return itemRole("MANAGE", itemId);
  }

  @Nonnull
  public static Role writeApp(CoreApp app, UUID tenantId) {
    return new Role("WRITE_APP," + app.name() + "," + tenantId);
  }

  @Nonnull
  public static Role exportApp(CoreApp app, UUID tenantId) {
    return new Role("EXPORT_APP," + app.name() + "," + tenantId);
  }

  public boolean isProfileRole() {
    return _role.startsWith("PROFILE,");
  }

  public boolean isUserGroupRole() {
    return _role.startsWith("USER_GROUP,");
  }

  public boolean isTenantRole() {
    return _role.startsWith("TENANT,");
  }

  /** The tenant of a tenant role, of an item role on a tenant, or of an app role. */
  @Nonnull
  public Optional<UUID> getTenantId() {
    String role = _role.substring(_role.indexOf('@') + 1);
    if (role.startsWith("TENANT,") || role.contains("_APP,")) {
      try {
        return Optional.of(UUID.fromString(role.substring(role.lastIndexOf(',') + 1)));
      } catch (IllegalArgumentException e) {
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  @JsonValue
  @Nonnull
  public String asString() {
    return _role;
  }

  @Override
  public String toString() {
    return _role;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof Role && ((Role) o)._role.equals(_role);
  }

  @Override
  public int hashCode() {
    return _role.hashCode();
  }
}
