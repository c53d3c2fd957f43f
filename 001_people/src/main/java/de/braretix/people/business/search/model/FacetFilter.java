/*
 * Holds one search field paired with a single facet value. The constructor rejects a null or empty
 * value, so getValue never returns either.
 */
package de.braretix.people.business.search.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FacetFilter {
  private final SearchField _searchField;
  private final String _value;

  public FacetFilter(SearchField searchField, String value) {
    // Only the value is checked at runtime. The nonnull default on parameters is an annotation and
    // does not stop a null search field.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value),
                                "Facet filter value must not be null or empty");
    _searchField = searchField;
    _value = value;
  }

  @Nonnull
  public SearchField getSearchField() {
    return _searchField;
  }

  @Nonnull
  public String getValue() {
    return _value;
  }
}
