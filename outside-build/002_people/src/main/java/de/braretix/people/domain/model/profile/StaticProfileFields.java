/*
 * Fixed profile attributes that Jackson deserializes from JSON and that the search index and read
 * models share. The constructor enforces two rules: the id must be present, and every absent text
 * field becomes an empty string. As a result, no getter here returns null. Unknown JSON properties
 * are ignored instead of failing deserialization.
 */
package de.braretix.people.domain.model.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class StaticProfileFields {
    private final ProfileId _id;
    private final String _firstName;
    private final String _lastName;
    private final String _title;
    private final String _additionalTitle;
    private final String _profileHash;
    private final String _imageUrl;
    private final boolean _blocked;
    private final boolean _active;

    /**
     * Jackson maps each named property to a parameter; by default, when "blocked" or "active" is
     * missing from the JSON, it arrives as false, the primitive default.
     */
    @JsonCreator
    public StaticProfileFields(@JsonProperty("id") final ProfileId id,
                               @Nullable @JsonProperty("firstName") final String firstName,
                               @Nullable @JsonProperty("lastName") final String lastName,
                               @Nullable @JsonProperty("title") final String title,
                               @Nullable @JsonProperty("additionalTitle") final String additionalTitle,
                               @Nullable @JsonProperty("profileHash") final String profileHash,
                               @Nullable @JsonProperty("imageUrl") final String imageUrl,
                               @JsonProperty("blocked") final boolean blocked,
                               @JsonProperty("active") final boolean active) {
        // A missing id throws NullPointerException, so JSON without "id" fails to deserialize; the
        // id text itself goes through ProfileId.parse.
        _id = Objects.requireNonNull(id);
        // Example: {"id":"PROFILE,7","firstName":null} yields profile id 7 and first name ""; all
        // six text fields follow this rule.
        _firstName = Strings.nullToEmpty(firstName);
        _lastName = Strings.nullToEmpty(lastName);
        _title = Strings.nullToEmpty(title);
        _additionalTitle = Strings.nullToEmpty(additionalTitle);
        _profileHash = Strings.nullToEmpty(profileHash);
        _imageUrl = Strings.nullToEmpty(imageUrl);
        _blocked = blocked;
        _active = active;
    }

    @Nonnull
    public ProfileId getId() {
        return _id;
    }

    @Nonnull
    public String getFirstName() {
        return _firstName;
    }

    @Nonnull
    public String getLastName() {
        return _lastName;
    }

    @Nonnull
    public String getTitle() {
        return _title;
    }

    @Nonnull
    public String getAdditionalTitle() {
        return _additionalTitle;
    }

    @Nonnull
    public String getProfileHash() {
        return _profileHash;
    }

    @Nonnull
    public String getImageUrl() {
        return _imageUrl;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public boolean isActive() {
        return _active;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("firstName", _firstName)
                .add("lastName", _lastName)
                .add("title", _title)
                .add("additionalTitle", _additionalTitle)
                .add("profileHash", _profileHash)
                .add("imageUrl", _imageUrl)
                .add("blocked", _blocked)
                .add("active", _active)
                .toString();
    }
}
