/*
 * Binds a searchable field to one or more query values. It drops empty entries while it is being
 * built and refuses to be built if none remain.
 */
package de.braretix.people.business.search.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Representation of search query terms.
 */
@ParametersAreNonnullByDefault
public class SearchFilter
{
    private final SearchableField _searchableField;
    private final ImmutableList<String> _values;

    public SearchFilter(final SearchableField searchableField, final ImmutableList<String> values)
    {
        _searchableField = searchableField;
        // Filtering runs before the check so that blanks do not count: ["", "smith"] keeps
        // ["smith"], while [""] ends up empty. Whitespace-only values such as " " are kept.
        _values = values.stream().filter(value -> !Strings.isNullOrEmpty(value)).collect(ImmutableList.toImmutableList());
        // Throws IllegalArgumentException when no value survives, so getValues is never empty.
        Preconditions.checkArgument(!_values.isEmpty(), "Search filter must contain at least one non-empty filter value");
    }

    @Nonnull
    public SearchableField getSearchableField()
    {
        return _searchableField;
    }

    @Nonnull
    public ImmutableList<String> getValues()
    {
        return _values;
    }
}
