/*
 * Holds a read-only copy of a profile's names, titles, image URL and its blocked and active flags.
 * It is built either by Jackson through the @JsonCreator constructor or from a
 * ProfileSearchReadModel by the static factory, which copies every field one to one.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Profile model used in permission details.
 */
@ParametersAreNonnullByDefault
public class ProfilePermissionModel {

	private final ProfileId _id;
	private final String _firstName;
	private final String _lastName;
	private final String _title;
	private final String _additionalTitle;
	private final String _imageUrl;
	/**
	 * The blocked and active flags are independent values stored as given, and nothing here links
	 * one to the other.
	 */
	private final boolean _blocked;
	private final boolean _active;

	/**
	 * The JSON property names match the getter names. If "blocked" or "active" is missing, Jackson
	 * supplies false by default for these primitive parameters.
	 */
	@JsonCreator
	public ProfilePermissionModel(
			@JsonProperty("id") final ProfileId id,
			@JsonProperty("firstName") final String firstName,
			@JsonProperty("lastName") final String lastName,
			@JsonProperty("title") final String title,
			@JsonProperty("additionalTitle") final String additionalTitle,
			@JsonProperty("imageUrl") final String imageUrl,
			@JsonProperty("blocked") final boolean blocked,
			@JsonProperty("active") final boolean active) {
		_id = id;
		_firstName = firstName;
		_lastName = lastName;
		_title = title;
		_additionalTitle = additionalTitle;
		_imageUrl = imageUrl;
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
	public String getImageUrl() {
		return _imageUrl;
	}

	public boolean isBlocked() {
		return _blocked;
	}

	public boolean isActive() {
		return _active;
	}

	/**
	 * Leaves out imageUrl, blocked and active, so log output shows only the id and the name and
	 * title fields.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", _id)
				.add("firstName", _firstName)
				.add("lastName", _lastName)
				.add("title", _title)
				.add("additionalTitle", _additionalTitle)
				.toString();
	}

	/**
	 * The arguments are passed by position. The String parameters, such as firstName and lastName
	 * or title and additionalTitle, could be swapped and still compile, so their order must follow
	 * the constructor exactly.
	 */
	@Nonnull
	public static ProfilePermissionModel fromSearchReadModel(final ProfileSearchReadModel profile) {
		return new ProfilePermissionModel(profile.getId(), profile.getFirstName(),
				profile.getLastName(), profile.getTitle(), profile.getAdditionalTitle(),
				profile.getImageUrl(), profile
				.isBlocked(), profile.isActive());
	}
}
