/*
 * Holds one page of query rows with its offset, the count of matches across all pages, and facet
 * values keyed by searchable field.
 */
package de.braretix.people.domain.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import de.braretix.people.business.search.model.SearchableField;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PagedResult<T> {
    /**
     * Position of this page's first row within the full result.
     */
    private final long _offset;
    /**
     * Count of all matches, which can exceed the page size: offset 20, 10 rows and total 95 means
     * rows 21 to 30 of 95.
     */
    private final long _totalCount;
    private final ImmutableList<T> _rows;
    private ImmutableMultimap<SearchableField, String> _facets;

    public PagedResult(final long offset,
                       final long totalCount,
                       final ImmutableList<T> rows) {
        // Without facets, an empty multimap is used, so getFacets returns no null through this
        // path.
        this(offset, totalCount, rows, ImmutableMultimap.of());
    }

    public PagedResult(final long offset,
                       final long totalCount,
                       final ImmutableList<T> rows,
                       final ImmutableMultimap<SearchableField, String> facets) {
        _offset = offset;
        _totalCount = totalCount;
        _rows = rows;
        _facets = facets;
    }

    public long getOffset() {
        return _offset;
    }

    public long getTotalCount() {
        return _totalCount;
    }

    @Nonnull
    public ImmutableList<T> getRows() {
        return _rows;
    }

    @Nonnull
    public ImmutableMultimap<SearchableField, String> getFacets() {
        return _facets;
    }
}
