package de.braretix.people.domain.impl.search;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Querybuilder helper class that creates complex query parts
 * using the {@link LocalParams} and some encapsulates some query building
 * internals
 */
@ParametersAreNonnullByDefault
class SolrQueryHelper
{
  /**
   * Escapes a given term for the use as a filter query
   * 
   * @see ClientUtils#escapeQueryChars(String) for details
   * 
   * @param term
   *          a term to escape
   * @return the escaped term
   */
  @Nonnull
  private static String escapeQueryChars(String term)
  {
    return ClientUtils.escapeQueryChars(term);
  }

  /**
   * Puts quotes around a term to disable further splitting
   * 
   * @param searchTerm
   *          the term to quote
   * @return the given term, wrapped into quotes
   */
  @Nonnull
  private static String quote(final String searchTerm)
  {
    // Quotes inside the term are not escaped here; addFilterQuery escapes each term before quoting
    // it.
    return "\"" + searchTerm + "\"";
  }

  /**
   * Adds a filter query to the given query on the given field and for the given
   * values.
   * 
   * @param query
   *          the query to add the filter query to
   * @param field
   *          the field the filter shall apply to
   * @param filterValues
   *          the values that the given filter will include
   * @param excludeTags
   *          possible tags with which the filter query can be excluded
   */
  static void addFilterQuery(final SolrQuery query, final String field,
      final Iterable<String> filterValues, final String... excludeTags)
  {
    // Each value is escaped and then quoted, so whitespace and query syntax inside a value match
    // literally.
    ImmutableList<String> escapedValues =
        StreamSupport.stream(filterValues.spliterator(), false)
            .map(SolrQueryHelper::escapeQueryChars)
            .map(SolrQueryHelper::quote)
            .collect(ImmutableList.toImmutableList());
    // LocalParam rejects an empty value list, so calling this without any excludeTags throws
    // IllegalArgumentException.
    LocalParams localParams = new LocalParams(new LocalParam("tag", excludeTags));
    // Example: field "dept", values "a" and "b", tag "t1" give {!tag=t1}dept:("a" OR "b").
    query.addFilterQuery(localParams.toSolrQuery() + field + ":(" +
        Joiner.on(" OR ").join(escapedValues) + ")");
  }

  /**
   * Sets the facet limit of the given field
   * 
   * @param query
   *          the query to apply the limit on
   * @param field
   *          the field the facet applies to
   * @param limit
   *          the maximum values to return ({@code -1} for all values)
   */
  static void setFacetFieldLimit(final SolrQuery query, final String field,
      final int limit)
  {
    // This is a per-field override of facet.limit, so other facet fields keep the global limit.
    query.set("f." + field + ".facet.limit", limit);
  }

  /**
   * Limits the facet query to values that match the given term partly.
   * 
   * @param query
   *          the query to set the {@code facet.contains} term to
   * @param facetField
   *          the facet to limit the values of
   * @param term
   *          the term to match
   */
  static void setFacetContains(final SolrQuery query, final String facetField,
      final String term)
  {
    query.set("f." + facetField + ".facet.contains", term);
  }

  /**
   * Returns a string representation of a field with a customized boost
   * 
   * @param name
   *          the field name
   * @param boostFactor
   *          the boosh factor to apply
   * @return a string that enables further processing with any query parser
   */
  @Nonnull
  static String queryFieldWithBoost(final String name, final float boostFactor)
  {
    // The float is concatenated as-is, so a boost of 2 gives "name^2.0".
    return name + "^" + boostFactor;
  }

  /**
   * Adds a facet field with the possibility to exclude a specific filter query
   * 
   * @param query
   *          the query to add the facet field to
   * @param field
   *          the facet field name
   * @param facetkey
   *          an optional alias for this facet, can be {@code null}
   * @param filterTags
   *          the tags of the filters that shall be excluded for this field
   */
  static void addFacetFieldWithExclusion(final SolrQuery query,
      final String field, @Nullable final String facetkey,
      final String... filterTags)
  {
    // At least one filter tag is required, otherwise the LocalParam constructor throws.
    LocalParams localParams = new LocalParams(new LocalParam("ex", filterTags));
    // An empty key is treated like null, so no key parameter is added.
    if (!Strings.isNullOrEmpty(facetkey))
    {
      localParams.add(new LocalParam("key", facetkey));
    }
    // Example: tag "t1" and key "k" give {!ex=t1 key=k}field.
    query.addFacetField(localParams.toSolrQuery() + field);
  }

  /**
   * Enables local params for additional constraints on queries.
   * 
   */
  @ParametersAreNonnullByDefault
  private static class LocalParam
  {
    private final static Joiner VALUES_JOINER = Joiner.on(',').skipNulls();
    private final String _key;
    private final ImmutableSet<String> _values;

    /**
     * Constructor
     * 
     * @param key
     *          (optional) the key that identifies the values that match.
     *          Results are added to oder than already existing keys, this allos
     *          joining of multiple tags
     * @param values
     *          the tags that are associated with this local param
     */
    public LocalParam(@Nullable final String key, final String... values)
    {
      // copyOf drops duplicate values and keeps the order of first appearance.
      this(key, ImmutableSet.copyOf(values));
    }

    /**
     * Constructor
     * 
     * @param key
     *          (optional) the key that identifies the values that match.
     *          Results are added to oder than already existing keys, this allos
     *          joining of multiple tags
     * @param values
     *          the tags that are associated with this local param
     */
    public LocalParam(@Nullable final String key,
        final ImmutableSet<String> values)
    {
      if (values.isEmpty())
      {
        throw new IllegalArgumentException("At least one value is required");
      }
      // An empty key is stored as null, so toSolrQuery emits the values without a "key=" prefix.
      _key = Strings.emptyToNull(key);
      _values = values;
    }

    /**
     * @return the key can be {@code null} if results of all tags shall be
     *         returned in this field
     */
    @CheckForNull
    public String getKey()
    {
      return _key;
    }

    /**
     * Returns a string representation of the local parameter. These parts can
     * be joined with {@link LocalParams} to bundle various parameters
     * 
     * @return a string representation
     */
    @Nonnull
    public String toSolrQuery()
    {
      if (_key == null)
      {
        // Without a key only the joined values are emitted, e.g. "a,b".
        return VALUES_JOINER.join(_values);
      }
      return new StringBuilder(_key).append("=")
          .append(VALUES_JOINER.join(_values))
          .toString();
    }

  }

  /**
   * A collection of local params.
   * 
   * @see LocalParam for details about created string
   */
  @ParametersAreNonnullByDefault
  private static class LocalParams
  {
    private final static Joiner PARAMS_JOINER = Joiner.on(' ').skipNulls();
    private final List<LocalParam> _localParams = new ArrayList<>();

    /**
     * Constructor
     * 
     * @param localParam
     *          the first parameters to add automatically
     */
    public LocalParams(final LocalParam... localParam)
    {
      _localParams.addAll(Arrays.asList(localParam));
    }

    /**
     * Adds a local param to the string
     * 
     * @param localParam
     *          the additional local parameters
     */
    public void add(final LocalParam localParam)
    {
      _localParams.add(localParam);
    }

    /**
     * Returns a string representation of all added local parameters
     * 
     * @return a string representation
     */
    @Nonnull
    public String toSolrQuery()
    {
      // Params are separated by spaces inside the braces, e.g. "{!tag=a ex=b}".
      StringBuilder sb = new StringBuilder("{!");
      PARAMS_JOINER.appendTo(sb,
          _localParams
              .stream()
              .map(LocalParam::toSolrQuery)
              .collect(Collectors.toList()));
      sb.append("}");
      return sb.toString();
    }

  }
}
