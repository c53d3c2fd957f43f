/*
 * Holds the immutable settings for one profile attribute: its input type, its name, and flags for
 * badge display, search, facets, clicking and phone numbers, plus an optional search field and a
 * multimap of translated values. The public constants cover the fixed name, title and active
 * attributes, and all of them are built by the same static factory. Two derived checks read the
 * type and the flags instead of stored values: whether the attribute is translated, and whether
 * searching inside its facets is supported.
 */
package de.braretix.people.business.profile.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.people.business.search.model.SearchField;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileAttributeConfig {

	public enum AttributeType {
		TEXT,
		TEXT_PHONE,
		TEXTAREA,
		SELECT,
		CHECKRADIO,
		MONTH_YEAR_PERIOD,
		TREE_SELECT,
		DESCRIPTION,
		UNKNOWN
	}

	/**
	 * The constants are built during class initialisation. ACTIVE gets no search field, so its
	 * getSearchField() is empty, while the four name and title constants are linked to their
	 * SearchField entries.
	 */
	public static final ProfileAttributeConfig FIRST_NAME = createForStaticAttribute("firstName", true, SearchField.Companion.getFirstName());
	public static final ProfileAttributeConfig LAST_NAME = createForStaticAttribute("lastName", true, SearchField.Companion.getLastName());
	public static final ProfileAttributeConfig TITLE = createForStaticAttribute("title", false, SearchField.Companion.getTitle());
	public static final ProfileAttributeConfig ADDITIONAL_TITLE = createForStaticAttribute("additionalTitle", false, SearchField.Companion.getAdditionalTitle());
	public static final ProfileAttributeConfig ACTIVE = createForStaticAttribute("active", false, null);

	private final AttributeType _type;
	private final String _name;
	private final boolean _visibleOnBadge;
	private final boolean _searchable;
	private final boolean _facetable;
	private final boolean _clickable;
	private final boolean _phoneNumber;
	private final Optional<SearchField> _searchField;
	private final ImmutableSetMultimap<String, String> _translatedValues;

	public ProfileAttributeConfig(final AttributeType type, final String name, final boolean visibleOnBadge,
		final boolean searchable, final boolean facetable, final boolean clickable, final boolean phoneNumber,
		@Nullable final SearchField searchField, final ImmutableSetMultimap<String, String> translatedValues) {
		_type = type;
		_name = name;
		_visibleOnBadge = visibleOnBadge;
		_searchable = searchable;
		_facetable = facetable;
		_clickable = clickable;
		_phoneNumber = phoneNumber;
		// A null search field is stored as Optional.empty(), so getSearchField() never returns
		// null.
		_searchField = Optional.ofNullable(searchField);
		_translatedValues = translatedValues;
	}

	/**
	 * Creates a config for a static attribute: type TEXT, searchable and facetable, not clickable,
	 * not a phone number, and an empty translation multimap. Only the name, the badge flag and the
	 * search field can vary.
	 */
	@Nonnull
	public static ProfileAttributeConfig createForStaticAttribute(final String name,
		final boolean visibleOnBadge, @Nullable final SearchField searchField) {
		return new ProfileAttributeConfig(AttributeType.TEXT, name, visibleOnBadge, true, true,
			false, false, searchField, ImmutableSetMultimap.of());
	}

	@Nonnull
	public AttributeType getType() {
		return _type;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	public boolean isVisibleOnBadge() {
		return _visibleOnBadge;
	}

	public boolean isSearchable() {
		return _searchable;
	}

	public boolean isPhoneNumber() {
		return _phoneNumber;
	}

	public boolean isFacetable() {
		return _facetable;
	}

	public boolean isClickable() {
		return _clickable;
	}

	@Nonnull
	public Optional<SearchField> getSearchField() {
		return _searchField;
	}

	/**
	 * Requires a searchable, untranslated attribute. A searchable TEXT attribute gives true; a
	 * searchable SELECT attribute gives false.
	 */
	public boolean isSearchInFacetsSupported() {
		return this.isSearchable() && !this.isTranslated();
	}

	/**
	 * Depends only on the type. It holds for SELECT and TREE_SELECT even when _translatedValues is
	 * empty.
	 */
	public boolean isTranslated() {
		return _type == AttributeType.SELECT || _type == AttributeType.TREE_SELECT;
	}

	@Nonnull
	public ImmutableSetMultimap<String, String> getTranslatedValues() {
		return _translatedValues;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("type", _type)
			.add("name", _name)
			.add("visibleOnBadge", _visibleOnBadge)
			.add("searchable", _searchable)
			.add("facetable", _facetable)
			.add("clickable", _clickable)
			.add("phoneNumber", _phoneNumber)
			.add("searchField", _searchField)
			.add("translatedValues", _translatedValues)
			.toString();
	}
}
