/*
 * Maps each kind of searchable field to the Solr field used for faceting. The four name fields map
 * to their plain PeopleSolrField names, and a dynamic attribute maps to the facet prefix plus its
 * attribute name. The enum holds no state, so INSTANCE can be shared freely.
 */
package de.braretix.people.domain.impl.search;

import de.braretix.people.business.search.model.DynamicAttributeSearchableField;
import de.braretix.people.business.search.model.SearchableField;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * {@link SearchableFieldVisitor} that maps a searchable field to the
 * solr faceting field
 */
@ParametersAreNonnullByDefault
public enum SearchableFieldToSolrFacetFieldVisitor
    implements
    SearchableField.SearchableFieldVisitor<String>
{

  /**
   * instance
   */
  INSTANCE;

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
    // For an attribute named department this gives profile_facet_dynamic_department, the field the
    // indexer fills only for facetable attributes.
    return PeopleSolrField.PROFILE_FACET_DYNAMIC_PREFIX +
        field.getAttributeName();
  }
}
