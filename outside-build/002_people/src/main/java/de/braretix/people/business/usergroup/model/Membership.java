/*
 * Wraps one membership string of the form profileId@userGroupId, parsing it at construction into a
 * ProfileId and a UserGroupId while keeping the raw string; the @JsonCreator constructor takes
 * that single string, and toString prints only the two parsed ids.
 */
package de.braretix.people.business.usergroup.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class Membership
{
    @JsonCreator
    public Membership(final String membership)
    {
        // Both parts are split at the first "@": for "abc@def@x" the profile part is "abc" and the
        // group part is "def@x". Without any "@", indexOf gives -1, so this line parses the whole
        // string and the next line's substring(0, -1) throws StringIndexOutOfBoundsException.
        this._userGroupId = UserGroupId.parse(membership.substring(membership.indexOf("@") + 1));
        this._profileId = ProfileId.parse(membership.substring(0, membership.indexOf("@")));

        this._membership = membership;
    }

    private final UserGroupId _userGroupId;

    @Nonnull
    public UserGroupId getUserGroupId()
    {
        return this._userGroupId;
    }

    private final ProfileId _profileId;

    @Nonnull
    public ProfileId getProfileId()
    {
        return this._profileId;
    }

    private final String _membership;

    /**
     * This is a string of format: ${profileId}@${userGroupId}.
     */
    @Nonnull
    public String getMembership()
    {
        return this._membership;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("userGroupId", this.getUserGroupId())
            .add("profileId", this.getProfileId())
            .toString();
    }
}
