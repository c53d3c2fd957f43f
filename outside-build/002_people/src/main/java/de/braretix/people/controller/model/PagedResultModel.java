/*
 * One page of results: the offset of its first row, the total match count across all pages, this
 * page's rows, and facet values grouped by name. The three-argument constructor delegates with an
 * empty multimap, so facets start empty rather than null.
 */
package de.braretix.people.controller.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PagedResultModel<T> {

    /**
     * Position of the first row in the whole result, separate from the row count; for example,
     * offset 40 with 20 rows covers entries 40 to 59 of the total.
     */
    private final long _offset;

    private final long _totalCount;

    private final ImmutableList<T> _rows;

    /**
     * A multimap lets one facet name hold several values; it is assigned only in the constructor.
     */
    private ImmutableMultimap<String, String> _facets;

    public PagedResultModel(final long offset, final long totalCount, final ImmutableList<T> rows) {
        this(offset, totalCount, rows, ImmutableMultimap.of());
    }

    public PagedResultModel(final long offset, final long totalCount, final ImmutableList<T> rows, ImmutableMultimap<String, String> facets) {
        super();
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
    public ImmutableMultimap<String, String> getFacets() {
        return _facets;
    }

}
