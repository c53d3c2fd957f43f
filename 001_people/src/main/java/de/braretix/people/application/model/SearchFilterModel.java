/*
 * Represents one search filter, an id with a list of values, that can be created from JSON through
 * the annotated constructor or from a JSON string via parse(). Null input is normalised: the id
 * becomes "" and null values are dropped. Equality and hashing use the id together with the
 * ordered value list.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@ParametersAreNonnullByDefault
public class SearchFilterModel {

  /**
   * One mapper is shared by all parse() calls; a Jackson mapper can be used from many threads once
   * it is configured.
   */
  private static final JsonMapper JSON_OBJECT_MAPPER = new JsonMapper();

  private final String _id;

  private final ImmutableList<String> _values;

  @JsonCreator
  public SearchFilterModel(
      @JsonProperty("id") final String id, @JsonProperty("values") final List<String> values) {
    _id = Strings.nullToEmpty(id);
    // Null entries are filtered out, so ["a", null, "b"] becomes [a, b]; a missing list becomes
    // empty.
    _values =
        values != null
            ? values.stream().filter(Objects::nonNull).collect(ImmutableList.toImmutableList())
            : ImmutableList.of();
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Nonnull
  public ImmutableList<String> getValues() {
    return _values;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", _id)
        .add("values", _values.toString())
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SearchFilterModel that = (SearchFilterModel) o;
    // The list comparison is order-sensitive, so values [a, b] and [b, a] make the two filters
    // unequal.
    return Objects.equals(_id, that._id) && Objects.equals(_values, that._values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_id, _values);
  }

  /**
   * Parses JSON text such as {"id":"x","values":["1"]} through the annotated constructor.
   */
  @Nonnull
  public static SearchFilterModel parse(final String model) {
    try {
      return JSON_OBJECT_MAPPER.readValue(model, SearchFilterModel.class);
    } catch (JacksonException e) {
      // Jackson failures are rethrown as IllegalArgumentException with the original as the cause,
      // so callers treat bad input as a bad argument.
      throw new IllegalArgumentException(e);
    }
  }
}
