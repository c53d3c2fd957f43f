/*
 * Holds one facet filter read from JSON, made of a search field id (JSON key "id") and a value,
 * with nulls turned into empty strings so that both getters return non-null text.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FacetFilterModel {
  private final String _searchFieldId;

  private final String _value;

  @JsonCreator
  public FacetFilterModel(
      @JsonProperty("id") final String searchFieldId, @JsonProperty("value") final String value) {
    // A missing "id" or "value" key reaches the constructor as null and is stored as "", so
    // callers compare against empty text rather than null.
    _searchFieldId = Strings.nullToEmpty(searchFieldId);
    _value = Strings.nullToEmpty(value);
  }

  @Nonnull
  public String getSearchFieldId() {
    return _searchFieldId;
  }

  @Nonnull
  public String getValue() {
    return _value;
  }
}
