/*
 * Describes how one named profile attribute is shown and searched: whether it is visible on a
 * badge, searchable, facetable, clickable, searchable inside its facet, and translated, plus an
 * optional search field id. All values are fixed at construction and only exposed through getters,
 * and the class does not check how the flags relate to one another.
 */
package de.braretix.people.controller.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileAttributeConfigModel {

    private final String _name;

    private final boolean _visibleOnBadge;

    private final boolean _searchable;

    private final boolean _facetable;

    private final boolean _clickable;

    private final String _searchFieldId;

    private final boolean _searchInFacetSupported;

    private final boolean _translated;

    /**
     * Each flag is stored exactly as given, so a combination such as facetable false with
     * searchInFacetSupported true is kept as is.
     */
    public ProfileAttributeConfigModel(final String name, final boolean visibleOnBadge, final boolean searchable, final boolean facetable, final boolean clickable, @Nullable final String searchFieldId, final boolean searchInFacetSupported, final boolean translated) {
        _name = name;
        _visibleOnBadge = visibleOnBadge;
        _searchable = searchable;
        _facetable = facetable;
        _clickable = clickable;
        _searchFieldId = searchFieldId;
        _searchInFacetSupported = searchInFacetSupported;
        _translated = translated;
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

    public boolean isFacetable() {
        return _facetable;
    }

    public boolean isClickable() {
        return _clickable;
    }

    @CheckForNull
    public String getSearchFieldId() {
        return _searchFieldId;
    }

    public boolean isSearchInFacetSupported() {
        return _searchInFacetSupported;
    }

    public boolean isTranslated() {
        return _translated;
    }
}
