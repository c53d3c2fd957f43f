package de.braretix.people.business.search.solr;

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

@ParametersAreNonnullByDefault
public class ProfileDynamicAttributeIndexer {
  private final ImmutableMap<String, ProfileAttributeConfig> _attributeConfig;

  ProfileDynamicAttributeIndexer(ImmutableMap<String, ProfileAttributeConfig> attributeConfig) {
    this._attributeConfig = attributeConfig;
  }

  /**
   * Converts a map containing dynamic attribute names and their corresponding values to
   * the keys that they should be indexed under.
   *
   * Keys are prefixed according to the "kind" of the attribute, ie. whether the values
   * should be searched, facetted, etc.
   *
   * Dynamic values are then indexed according to the {@link #_attributeConfig}: if translation
   * mappings are configured, each searchable value is mapped to its translations instead.
   */
  @Nonnull
  ImmutableSetMultimap<String, String> convertForSolrIndex(Map<String, Collection<String>> dynamicAttributeValues) {
    // A set multimap keeps each value once per key, so a value repeated across sources is indexed
    // once.
    final ImmutableSetMultimap.Builder<String, String> result = ImmutableSetMultimap.builder();
    dynamicAttributeValues.forEach((fieldName, values) -> {
      // Attribute names without a config entry produce no index keys at all.
      final ProfileAttributeConfig attributeConfig = _attributeConfig.getOrDefault(fieldName, null);
      if (attributeConfig != null && attributeConfig.isSearchable()) {
        // Searchable values are replaced by their configured translations. For example, a value
        // with translations {"x1", "x2"} yields two entries under this key.
        result.putAll(PeopleSolrField.PROFILE_DYNAMIC_PREFIX + fieldName,
                      values.stream()
                            .filter(Objects::nonNull)
                            .flatMap(getTranslations(attributeConfig))
                            .collect(ImmutableSet.toImmutableSet())
        );
      }

      // Facet keys always carry the raw values, never the translations.
      if (attributeConfig != null && attributeConfig.isFacetable()) {
        result.putAll(PeopleSolrField.PROFILE_FACET_DYNAMIC_PREFIX + fieldName,
                      values.stream()
                            .filter(Objects::nonNull)
                            .collect(ImmutableSet.toImmutableSet())
        );
      }

      // Phone number keys need the attribute to be searchable as well. They carry untranslated
      // values.
      if (attributeConfig != null && attributeConfig.isSearchable() && attributeConfig.isPhoneNumber()) {
        result.putAll(PeopleSolrField.PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX + fieldName,
                      values.stream()
                            .filter(Objects::nonNull)
                            .collect(ImmutableSet.toImmutableSet())
        );
      }
    });
    return result.build();
  }

  @Nonnull
  private Function<String, Stream<? extends String>> getTranslations(ProfileAttributeConfig attributeConfig) {
    return value -> {
      final ImmutableSet<String> translations = attributeConfig.getTranslatedValues().get(value);
      // An empty set means no translation is configured, so the value itself is indexed unchanged.
      if (translations.isEmpty()) {
        return ImmutableSet.of(value).stream();
      } else {
        return translations.stream();
      }
    };
  }

}
