/*
 * Pairs a search field with one or more filter values. Null and empty strings are dropped from the
 * given list, and construction fails if none remain.
 */
package de.braretix.people.business.search.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchFilter {
  private final SearchField _searchField;

  private final ImmutableList<String> _values;

  public SearchFilter(SearchField searchableField, ImmutableList<String> values) {
    _searchField = searchableField;
    // Filtering runs before the check, so ["", "a"] becomes ["a"] and passes, while [""] throws
    // IllegalArgumentException. Whitespace-only values such as " " are not empty and are kept.
    _values = values.stream()
                    .filter(v -> !Strings.isNullOrEmpty(v))
                    .collect(ImmutableList.toImmutableList());

    Preconditions.checkArgument(!_values.isEmpty(),
                                "Search filter must contain at least one non-empty filter value");
  }

  @Nonnull
  public SearchField getSearchField() {
    return _searchField;
  }

  @Nonnull
  public ImmutableList<String> getValues() {
    return _values;
  }
}
