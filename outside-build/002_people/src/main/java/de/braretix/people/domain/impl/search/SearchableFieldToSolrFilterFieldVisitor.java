/*
 * Maps each kind of searchable field to the Solr field that a filter on it should target. Name
 * fields map to fixed PeopleSolrField names. A dynamic attribute is looked up in the
 * configurations given to the constructor, and that lookup decides between the phone-number field
 * and the general dynamic field.
 */
package de.braretix.people.domain.impl.search;

import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.model.DynamicAttributeSearchableField;
import de.braretix.people.business.search.model.SearchableField;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * {@link SearchableFieldVisitor} that maps a searchable field to a solr filter
 */
@ParametersAreNonnullByDefault
public class SearchableFieldToSolrFilterFieldVisitor
    implements
    SearchableField.SearchableFieldVisitor<String>
{
  private final ImmutableMap<String, ProfileAttributeConfig> _configurations;

  /**
   * @param configurations
   *          the attribute configurations by attribute name
   */
  public SearchableFieldToSolrFilterFieldVisitor(
      final ImmutableMap<String, ProfileAttributeConfig> configurations)
  {
    _configurations = configurations;
  }

  @Override
  public String visitFirstName()
  {
    return PeopleSolrField.FIRST_NAME;
  }

  @Override
  public String visitLastName()
  {
    return PeopleSolrField.LAST_NAME;
  }

  @Override
  public String visitTitle()
  {
    return PeopleSolrField.TITLE;
  }

  @Override
  public String visitAdditionalTitle()
  {
    return PeopleSolrField.ADDITIONAL_TITLE;
  }

  @Override
  public String visitDynamicAttribute(
      final DynamicAttributeSearchableField field)
  {
    String attributeName = field.getAttributeName();
    ProfileAttributeConfig config = _configurations.get(attributeName);
    // Both flags must hold, as in the indexer, which writes the phone-number field only for
    // searchable phone-number attributes; an unknown attribute (null config) falls through to the
    // general field.
    if (config != null && config.isSearchable() && config.isPhoneNumber())
    {
      return PeopleSolrField.PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX +
          attributeName;
    }
    else
    {
      // An attribute mobile that is unconfigured, or not a searchable phone number, gives
      // profile_dynamic_mobile.
      return PeopleSolrField.PROFILE_DYNAMIC_PREFIX + attributeName;
    }
  }

}
