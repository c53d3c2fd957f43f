/*
 * Long-based profile identifier, parsed from "42", "PROFILE,42" or a profile permission Role.
 */
package de.braretix.people.domain.model.profile;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.people.domain.model.IdParser;
import de.braretix.people.domain.model.ItemType;
import de.braretix.people.domain.model.LongId;
import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileId extends LongId {
    public ProfileId(final long id) {
        super(id, ItemType.PROFILE);
    }

    @Nonnull
    @JsonCreator
    public static ProfileId parse(final String profileId) {
        // Long.parseLong throws NumberFormatException for non-numeric text, which is a subtype of
        // IllegalArgumentException.
        return IdParser.parse(ItemType.PROFILE, profileId, s -> new ProfileId(Long.parseLong(s)));
    }

    @Override
    public Role asPermissionRole() {
        return Role.profileRole(getId());
    }

    @Nonnull
    public static ProfileId parse(final Role role) {
        if (role.isProfileRole()) {
            // Works only if the role's string form is a bare number or "PROFILE,number"; any other
            // form fails inside parse.
            return parse(role.asString());
        } else {
            throw new IllegalArgumentException(role.asString() + "not parsable as profileId.");
        }
    }
}
