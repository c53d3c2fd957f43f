package de.braretix.people.business.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.model.ProfileId;
import de.braretix.people.model.StaticProfileFields;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A {@link StaticProfileFields} extension indicating whether the represented 
 * profile is deleted.
 *
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletableProfile extends StaticProfileFields {

    /**
     * Returns whether the represented profile is deleted.
     * @return whether the represented profile is deleted
     */
    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * Creates a {@link DeletableProfile} instance using the passed fields.
     * 
     * @param id the {@link ProfileId} of the profile represented by this 
     *          object
     * @param firstName the first name of the profile
     * @param lastName the last name of the profile
     * @param title the title of the profile
     * @param additionalTitle the additional title of the profile 
     * @param profileHash the profile hash of the profile
     * @param imageUrl the URL of the profile's image
     * @param blocked whether the profile is blocked
     * @param active whether the profile is active
     * @param deleted whether the profile is deleted
     */
    @JsonCreator
    public DeletableProfile(@JsonProperty("id") final ProfileId id,
            @Nullable @JsonProperty("firstName") final String firstName,
            @Nullable @JsonProperty("lastName") final String lastName,
            @Nullable @JsonProperty("title") final String title,
            @Nullable @JsonProperty("additionalTitle")
                final String additionalTitle,
            @Nullable @JsonProperty("profileHash") final String profileHash,
            @Nullable @JsonProperty("imageUrl") final String imageUrl,
            @JsonProperty("blocked") final boolean blocked,
            @JsonProperty("active") final boolean active,
            @JsonProperty("deleted") final boolean deleted) {
        // The deleted flag is kept apart from blocked and active and is never checked against
        // them, so any combination of the three is accepted.
        super(id, firstName, lastName, title, additionalTitle, profileHash,
                imageUrl, blocked, active);

        // If the JSON has no "deleted" property, Jackson by default passes false to this primitive
        // parameter, so such a profile reads as not deleted; a JSON null also becomes false unless
        // null for primitives is set to fail.
        _deleted = deleted;
    }

    /**
     * Returns this object's string representation.
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(this)
                          .add("id", getId())
                          .add("firstName", getFirstName())
                          .add("lastName", getLastName())
                          .add("title", getTitle())
                          .add("additionalTitle", getAdditionalTitle())
                          .add("profileHash", getProfileHash())
                          .add("imageUrl", getImageUrl())
                          .add("blocked", getBlocked())
                          .add("active", getActive())
                          .add("deleted", _deleted)
                          .toString();
        // @formatter:on
    }


    /**
     * Set once in the constructor and never changed. This class overrides neither equals nor
     * hashCode, so here the flag only shows up in toString and isDeleted.
     */
    private final boolean _deleted;
}
