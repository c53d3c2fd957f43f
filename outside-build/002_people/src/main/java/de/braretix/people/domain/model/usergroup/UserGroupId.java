/*
 * Typed identifier for user groups, made from a UUID tagged with the user-group item type. It
 * converts between ids, raw strings and permission roles.
 */
package de.braretix.people.domain.model.usergroup;

import de.braretix.people.domain.model.AbstractUUIDBasedId;
import de.braretix.people.domain.model.IdParser;
import de.braretix.people.domain.model.ItemType;
import de.braretix.permission.client.model.Role;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupId extends AbstractUUIDBasedId {

    public UserGroupId(final UUID id) {
        super(id, ItemType.USER_GROUP);
    }

    @Nonnull
    public static UserGroupId random() {
        return new UserGroupId(UUID.randomUUID());
    }

    @Nonnull
    public static UserGroupId parse(final String groupId) {
        // The factory's UUID.fromString throws IllegalArgumentException on text that is not in
        // UUID form.
        return IdParser.parse(ItemType.USER_GROUP, groupId, s -> new UserGroupId(UUID.fromString(s)));
    }

    @Override
    public Role asPermissionRole() {
        return Role.userGroupRole(getId());
    }

    @Nonnull
    public static UserGroupId parse(final Role role) {
        // Any role that is not a user-group role is rejected first, so the string parse below only
        // ever sees user-group role strings.
        if (!role.isUserGroupRole()) {
            throw new IllegalArgumentException(role.asString() + "not parsable as user group id.");
        }
        return UserGroupId.parse(role.asString());
    }
}
