/*
 * Carries a profile search built from JSON: free text, a list of field filters and an optional
 * facet filter. Missing text becomes "" and a missing filter list becomes an empty immutable copy,
 * so only the facet filter can be null.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileSearchModel {

  /**
   * Shared instance with an empty search string, no search filters and no facet filter.
   */
  public static final ProfileSearchModel EMPTY = new ProfileSearchModel(null, null, null);

  private final String _searchString;

  private final ImmutableList<SearchFilterModel> _searchFilter;

  private final FacetFilterModel _facetFilter;

  @JsonCreator
  public ProfileSearchModel(
      @Nullable @JsonProperty("searchString") final String searchString,
      @Nullable @JsonProperty("searchFilter") final List<SearchFilterModel> searchFilter,
      @Nullable @JsonProperty("facetFilter") final FacetFilterModel facetFilter) {
    _searchString = Strings.nullToEmpty(searchString);
    _searchFilter =
        searchFilter == null ? ImmutableList.of() : ImmutableList.copyOf(searchFilter);
    // Left null when absent, unlike the other two fields, which is why its getter is marked
    // CheckForNull.
    _facetFilter = facetFilter;
  }

  @Nonnull
  public String getSearchString() {
    return _searchString;
  }

  @Nonnull
  public ImmutableList<SearchFilterModel> getSearchFilter() {
    return _searchFilter;
  }

  @CheckForNull
  public FacetFilterModel getFacetFilter() {
    return _facetFilter;
  }
}
