package de.braretix.people.domain.impl.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.people.business.profile.model.ProfileAttributeConfig;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helper class to convert dynamic attribute values into a datastructure
 * that can be sent to solr
 */
@ParametersAreNonnullByDefault
public class ProfileDynamicAttributeIndexer
{

  private final ImmutableMap<String, ProfileAttributeConfig> _attributeConfig;

  ProfileDynamicAttributeIndexer(
      final ImmutableMap<String, ProfileAttributeConfig> attributeConfig)
  {
    _attributeConfig = attributeConfig;
  }

  /**
   * Converts the given dynamic attributes into fields that can be sent to solr
   * 
   * @param dynamicAttributeValues
   *          the dynamic attributes that shall be converted to a solr
   *          representation
   * 
   * @return a multimap that contains the field names as keys and the values in
   *         a set in the multimap
   */
  @Nonnull
  ImmutableSetMultimap<String, String> convertForSolrIndex(
      final Map<String, Collection<String>> dynamicAttributeValues)
  {
    ImmutableSetMultimap.Builder<String, String> result =
        ImmutableSetMultimap.builder();
    dynamicAttributeValues.forEach((fieldName, values) -> {
      // Attributes with no configuration are skipped completely, so unknown keys in the input
      // never reach the index.
      ProfileAttributeConfig attributeConfig =
          _attributeConfig.getOrDefault(fieldName, null);
      if (attributeConfig != null && attributeConfig.isSearchable())
      {
        // Nulls are dropped before the translation lookup. Each remaining value is indexed as its
        // translations when it has any, otherwise as itself.
        result.putAll(PeopleSolrField.PROFILE_DYNAMIC_PREFIX + fieldName,
            values.stream()
                .filter(Objects::nonNull)
                .flatMap(getTranslations(attributeConfig))
                .collect(ImmutableSet.toImmutableSet()));
      }
      // The facet field gets the raw, untranslated values, unlike the searchable field above.
      if (attributeConfig != null && attributeConfig.isFacetable())
      {
        result.putAll(
            PeopleSolrField.PROFILE_FACET_DYNAMIC_PREFIX + fieldName,
            values
                .stream()
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet()));
      }
      // Phone number fields are filled only for attributes that are searchable too.
      // SearchableFieldToSolrFilterFieldVisitor applies the same condition when it picks the
      // filter field.
      if (attributeConfig != null && attributeConfig.isSearchable() &&
          attributeConfig.isPhoneNumber())
      {
        result.putAll(
            PeopleSolrField.PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX + fieldName,
            values
                .stream()
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet()));
      }
    });
    // An attribute whose values are all null or empty adds no entry under any prefix.
    return result.build();
  }

  /**
   * Returns a function that will handle translations of a given value
   * 
   * @param attributeConfig
   *          the configuration that holds the translated values
   * 
   * @return a transformation to either the translations of the value or the
   *         value itself
   */
  @Nonnull
  private Function<String, Stream<? extends String>> getTranslations(
      ProfileAttributeConfig attributeConfig)
  {
    return value -> {
      ImmutableSet<String> translations =
          attributeConfig.getTranslatedValues().get(value);
      // Relies on get returning an empty set, not null, for a value without translations. Example:
      // "a" mapped to {"x","y"} indexes "x" and "y" but not "a".
      if (translations.isEmpty())
      {
        return ImmutableSet.of(value).stream();
      }
      else
      {
        return translations.stream();
      }
    };
  }
}
