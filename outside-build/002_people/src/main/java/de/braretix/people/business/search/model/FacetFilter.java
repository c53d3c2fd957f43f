/*
 * Pairs one searchable field with a single non-empty value to filter on. Both are fixed at
 * construction.
 */
package de.braretix.people.business.search.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FacetFilter
{
    /**
     * Holds the field object itself, not an id string.
     */
    private final SearchableField _searchFieldId;
    private final String _value;

    public FacetFilter(final SearchableField searchFieldId, final String value)
    {
        // A null or empty value throws IllegalArgumentException here, so getValue never returns an
        // empty string.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "Facet filter value must not be null or empty");
        _searchFieldId = searchFieldId;
        _value = value;
    }

    @Nonnull
    public SearchableField getSearchFieldId()
    {
        return _searchFieldId;
    }

    @Nonnull
    public String getValue()
    {
        return _value;
    }
}
