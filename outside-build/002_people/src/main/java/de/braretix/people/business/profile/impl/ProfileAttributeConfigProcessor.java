/*
 * Kafka Streams processor that rebuilds the profile attribute configuration whenever a record
 * keyed "DEFAULT" arrives, and serves that configuration through ProfileAttributeConfigService and
 * AttributeNameValidator. process builds a fresh immutable map from the record's dynamic attribute
 * entries plus every static search field, then publishes it with one write to a volatile field.
 * Readers therefore see either the whole old map or the whole new one, never a partly built one.
 * Until the first DEFAULT record arrives the map is empty, so no field is searchable and every
 * non-empty name list fails validation.
 */
package de.braretix.people.business.profile.impl;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static de.braretix.people.business.search.model.StaticSearchableField.FIRSTNAME;
import static de.braretix.people.business.search.model.StaticSearchableField.LASTNAME;

import com.google.common.base.Enums;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.profile.AttributeNameValidator;
import de.braretix.people.business.profile.ProfileAttributeConfigService;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.profile.model.ProfileAttributeConfigKafkaModel;
import de.braretix.people.business.search.model.DynamicAttributeSearchableField;
import de.braretix.people.business.search.model.SearchableField;
import de.braretix.people.business.search.model.StaticSearchableField;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.processor.AbstractProcessor;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
class ProfileAttributeConfigProcessor
    extends AbstractProcessor<String, ProfileAttributeConfigKafkaModel[]>
    implements AttributeNameValidator, ProfileAttributeConfigService {

    /**
     * Records with any other key are ignored, and the compare is case-sensitive; a null key also
     * fails the check.
     */
    private static final String DEFAULT_CONFIG_KEY = "DEFAULT";

    /**
     * Volatile so that a map written by the stream thread becomes visible to the threads that call
     * the getters. It starts empty.
     */
    private volatile ImmutableMap<String, ProfileAttributeConfig> _defaultConfig = ImmutableMap.of();

    @Override
    public void process(final String key, final ProfileAttributeConfigKafkaModel[] values) {
        if (DEFAULT_CONFIG_KEY.equals(key)) {
            final ImmutableMap.Builder<String, ProfileAttributeConfig> newConfig = ImmutableMap.builder();
            Arrays.asList(values).forEach(kafkaModel -> {
                // An unknown type string becomes UNKNOWN instead of failing. For a duplicate name,
                // the last entry wins; a static field below replaces an entry of the same id.
                newConfig.put(kafkaModel.getName(), new ProfileAttributeConfig(
                    Enums.getIfPresent(ProfileAttributeConfig.AttributeType.class, kafkaModel.getType())
                        .or(ProfileAttributeConfig.AttributeType.UNKNOWN),
                    kafkaModel.getName(),
                    kafkaModel.isVisibleOnBadge(),
                    kafkaModel.isSearchable(),
                    kafkaModel.isFacetable(),
                    kafkaModel.isClickable(),
                    kafkaModel.isPhoneNumber(),
                    kafkaModel.isSearchable()
                        ? new DynamicAttributeSearchableField(kafkaModel.getName())
                        : null,
                    kafkaModel.getTranslatedValues()
                ));
            });
            // Every static field is added again on each DEFAULT record, so static fields are
            // present whatever the record holds, even when the array is empty.
            Arrays.asList(StaticSearchableField.values()).forEach(staticField -> {
                newConfig.put(staticField.getId(), ProfileAttributeConfig.createForStaticAttribute(
                    staticField.getId(),
                    staticField == FIRSTNAME || staticField == LASTNAME, // visible on badge
                    staticField));
            });
            // buildKeepingLast is needed because build() would throw IllegalArgumentException on
            // the duplicate keys that dynamic and static entries can share.
            _defaultConfig = newConfig.buildKeepingLast();
        }
    }

    @Override
    public ImmutableMap<String, ProfileAttributeConfig> getConfigurations() {
        return _defaultConfig;
    }

    @Override
    public ImmutableList<SearchableField> getSearchableFields() {
        // Order follows the map's insertion order, with dynamic entries first and then static
        // ones. An entry that is searchable but has an empty getSearchFieldId is dropped.
        return getConfigurations().values().stream()
            .filter(ProfileAttributeConfig::isSearchable)
            .map(ProfileAttributeConfig::getSearchFieldId)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(toImmutableList());
    }

    @Override
    public ImmutableList<SearchableField> getFacetableFields() {
        // A facetable entry is listed only if getSearchFieldId is present. Dynamic entries receive
        // a search field only when they are searchable.
        return getConfigurations().values().stream()
            .filter(ProfileAttributeConfig::isFacetable)
            .map(ProfileAttributeConfig::getSearchFieldId)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(toImmutableList());
    }

    @Override
    public Optional<ProfileAttributeConfig> getConfigFor(final SearchableField searchFieldId) {
        // Looks up by attribute name, which matches keys built from kafkaModel.getName() or
        // staticField.getId(). The result is empty for an unknown name or before the first
        // configuration arrives.
        return Optional.ofNullable(getConfigurations().get(searchFieldId.getAttributeName()));
    }

    @Override
    public boolean attributeNamesAreValid(final ImmutableList<String> attributeNames) {
        // An empty list counts as valid. allMatch on an empty stream would return true as well, so
        // this check only saves building the stream.
        if (attributeNames.isEmpty()) {
            return true;
        }
        // The method reference reads _defaultConfig once, so every name in one call is checked
        // against the same snapshot even if process swaps the map in the meantime.
        return attributeNames.stream().allMatch(_defaultConfig::containsKey);
    }

    @Override
    public boolean attributeNameIsValid(final String attributeName) {
        // Exact, case-sensitive key lookup in the current snapshot.
        return _defaultConfig.containsKey(attributeName);
    }

}
