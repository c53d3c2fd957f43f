package de.braretix.people.business.profile;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.model.SearchableField;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Read access to the profile attribute configuration. Every method answers from the configuration
 * loaded most recently.
 */
@ParametersAreNonnullByDefault
public interface ProfileAttributeConfigService {

    /**
     * @return map with attribute names as keys and configuration objects as
     * values
     */
    @Nonnull
    ImmutableMap<String, ProfileAttributeConfig> getConfigurations();

    /**
     * @return list of searchable fields
     */
    @Nonnull
    ImmutableList<SearchableField> getSearchableFields();

    /**
     * @return list of facetable fields
     */
    @Nonnull
    ImmutableList<SearchableField> getFacetableFields();

    /**
     * Looks up the config by the field's attribute name. The result is empty when no configuration
     * has that name.
     */
    @Nonnull
    Optional<ProfileAttributeConfig> getConfigFor(
        SearchableField searchableField);
}
