/*
 * Carries a profile's static fields as read from JSON, with one extra flag that marks the record
 * as a deletion. Jackson builds it through the annotated constructor, which hands the static
 * values to the base class and keeps only the flag itself.
 */
package de.braretix.people.business.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.StaticProfileFields;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletableProfile extends StaticProfileFields {
	private final boolean _deleted;

	/**
	 * The name, title, hash and image values may be null. The id and the three flags are required
	 * by the annotations.
	 */
	@JsonCreator
	public DeletableProfile(
		@JsonProperty("id") final ProfileId id,
		@Nullable @JsonProperty("firstName") final String firstName,
		@Nullable @JsonProperty("lastName") final String lastName,
		@Nullable @JsonProperty("title") final String title,
		@Nullable @JsonProperty("additionalTitle") final String additionalTitle,
		@Nullable @JsonProperty("profileHash") final String profileHash,
		@Nullable @JsonProperty("imageUrl") final String imageUrl,
		@JsonProperty("blocked") final boolean blocked,
		@JsonProperty("active") final boolean active,
		@JsonProperty("deleted") final boolean deleted
	) {
		super(
			id,
			firstName,
			lastName,
			title,
			additionalTitle,
			profileHash,
			imageUrl,
			blocked,
			active
		);
		_deleted = deleted;
	}

	public boolean isDeleted() {
		return _deleted;
	}

	/**
	 * Lists every inherited value along with the deleted flag.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("id", getId())
			.add("firstName", getFirstName())
			.add("lastName", getLastName())
			.add("title", getTitle())
			.add("additionalTitle", getAdditionalTitle())
			.add("profileHash", getProfileHash())
			.add("imageUrl", getImageUrl())
			.add("blocked", isBlocked())
			.add("active", isActive())
			.add("deleted", _deleted)
			.toString();
	}
}
