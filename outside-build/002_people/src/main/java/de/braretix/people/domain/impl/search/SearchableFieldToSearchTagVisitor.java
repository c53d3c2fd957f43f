package de.braretix.people.domain.impl.search;

import de.braretix.people.business.search.model.DynamicAttributeSearchableField;
import de.braretix.people.business.search.model.SearchableField;

/**
 * {@link SearchableFieldVisitor} that maps a search field to the search tag
 * that is used during parsing query terms
 */
public enum SearchableFieldToSearchTagVisitor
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
    return "fn";
  }

  @Override
  public String visitLastName()
  {
    return "ln";
  }

  @Override
  public String visitTitle()
  {
    return "ti";
  }

  @Override
  public String visitAdditionalTitle()
  {
    return "ati";
  }

  @Override
  public String visitDynamicAttribute(final DynamicAttributeSearchableField field)
  {
    // Dynamic attribute tags are "t" followed by the attribute name; attribute "dept" gives the
    // tag "tdept".
    return "t" + field.getAttributeName();
  }
}
