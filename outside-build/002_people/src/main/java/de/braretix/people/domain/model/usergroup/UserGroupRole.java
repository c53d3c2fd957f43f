/*
 * Three access levels a permission role can hold on a user group. Each constant maps to an item
 * role for one specific group.
 */
package de.braretix.people.domain.model.usergroup;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum UserGroupRole {
    READER, WRITER, MANAGER;

    @Nonnull
    public Role toPermissionRole(final UserGroupId userGroupId) {
        // The item role name is the constant's name, for example "WRITER", paired with the string
        // form of the group id.
        return Role.itemRole(this.name(), userGroupId.asString());
    }

    @Nonnull
    public static ImmutableSet<String> getAllUserGroupRoles() {
        // Builds an immutable set of the three constant names, so callers cannot change it.
        return ImmutableSet.copyOf(Arrays.stream(UserGroupRole.values())
                .map(v -> v.name())
                .collect(Collectors.toSet()));
    }

}
