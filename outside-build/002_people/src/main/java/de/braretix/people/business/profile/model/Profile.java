/*
 * Immutable profile view that combines the fixed name fields, the flags, a map of dynamic field
 * values and the resolved external links. It is constructed through Jackson and can render itself
 * as one CSV row, whose columns follow a given list of attribute configurations.
 */
package de.braretix.people.business.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.braretix.people.application.utils.JustCsvUtils;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.business.search.model.StaticSearchableField;
import de.braretix.people.domain.model.profile.ProfileId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Profile {

	private final ProfileId _id;
	private final String _firstName;
	private final String _lastName;
	private final String _title;
	private final String _additionalTitle;
	private final String _profileHash;
	private final String _imageUrl;
	private final boolean _blocked;
	private final boolean _active;
	private final Map<String, Collection<String>> _fields;
	private final ImmutableList<ValidExternalLink> _externalLinks;

	/**
	 * Stores the arguments as given, without copying or null checks.
	 */
	@JsonCreator
	public Profile(
		@JsonProperty("id") final ProfileId id,
		@JsonProperty("firstName") final String firstName,
		@JsonProperty("lastName") final String lastName,
		@JsonProperty("title") final String title,
		@JsonProperty("additionalTitle") final String additionalTitle,
		@JsonProperty("profileHash") final String profileHash,
		@JsonProperty("imageUrl") final String imageUrl,
		@JsonProperty("blocked") final boolean blocked,
		@JsonProperty("active") final boolean active,
		@JsonProperty("fields") final Map<String, Collection<String>> fields,
		@JsonProperty("externalLinks") final ImmutableList<ValidExternalLink> externalLinks
	) {
		_id = id;
		_firstName = firstName;
		_lastName = lastName;
		_profileHash = profileHash;
		_title = title;
		_additionalTitle = additionalTitle;
		_imageUrl = imageUrl;
		_blocked = blocked;
		_active = active;
		_fields = fields;
		_externalLinks = externalLinks;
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

	@Nonnull
	public Map<String, Collection<String>> getFields() {
		return _fields;
	}

	@Nonnull
	public ImmutableList<ValidExternalLink> getExternalLinks() {
		return _externalLinks;
	}

	/**
	 * Leaves out the dynamic field map.
	 */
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
			.add("externalLinks", _externalLinks)
			.toString();
	}

	/**
	 * Builds one CSV row with one column per configuration, in the list's order. The names
	 * firstName, lastName, title and additionalTitle map to their own fields, and any other name
	 * is looked up in the field map. Every value is escaped, and columns are joined with ";". For
	 * example, configs for firstName and skills, with firstName "Ann" and skills ["Java", "Go"],
	 * give "Ann" and "Java, Go" before escaping. An empty config list yields an empty string.
	 */
	@Nonnull
	public String toCsvString(final ImmutableList<ProfileAttributeConfig> attributeConfigs) {
		final List<String> result = new ArrayList<>();
		attributeConfigs.stream().map(ProfileAttributeConfig::getName).forEach(attributeName -> {
			if (attributeName.equals(StaticSearchableField.FIRSTNAME.getAttributeName())) {
				result.add(JustCsvUtils.csvEscape(_firstName));
				// Returning from the lambda ends this column only; the loop continues with the
				// next configuration.
				return;
			}
			if (attributeName.equals(StaticSearchableField.LASTNAME.getAttributeName())) {
				result.add(JustCsvUtils.csvEscape(_lastName));
				return;
			}
			if (attributeName.equals(StaticSearchableField.TITLE.getAttributeName())) {
				result.add(JustCsvUtils.csvEscape(_title));
				return;
			}
			if (attributeName.equals(StaticSearchableField.ADDITIONAL_TITLE.getAttributeName())) {
				result.add(JustCsvUtils.csvEscape(_additionalTitle));
				return;
			}
			final Collection<String> field = _fields.get(attributeName);
			// Several values are joined with ", ". A missing key or an empty collection becomes an
			// empty column, so the column count always matches the config count.
			final String fieldValue = field != null && field.size() > 0 ? String.join(", ", field) : "";
			result.add(JustCsvUtils.csvEscape(fieldValue));
		});
		return String.join(";", result);
	}
}
