/*
 * Immutable pair of one user group id and one profile id, carried as a single value; it defines no
 * equals or hashCode, so two pairs with the same ids compare unequal.
 */
package de.braretix.people.domain.model;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupIdProfileIdPair {
    private final UserGroupId _userGroupId;
    private final ProfileId _profileId;

    public UserGroupIdProfileIdPair(final UserGroupId userGroupId, final ProfileId profileId) {
        _userGroupId = userGroupId;
        _profileId = profileId;
    }

    @Nonnull
    public UserGroupId getUserGroupId() {
        return _userGroupId;
    }

    @Nonnull
    public ProfileId getProfileId() {
        return _profileId;
    }
}
