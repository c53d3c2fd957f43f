/*
 * Models a search field backed by a dynamic attribute, identified by the attribute name with a
 * "da_" prefix and dispatched to visitDynamicAttribute with this instance.
 */
package de.braretix.people.business.search.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DynamicAttributeSearchableField implements SearchableField
{
    private static final String ID_PREFIX = "da_";
    private final String _id;
    private final String _attributeName;

    public DynamicAttributeSearchableField(final String attributeName)
    {
        _attributeName = attributeName;
        // Example: attribute "color" gives id "da_color". Dynamic ids always carry the prefix, and
        // the static ids do not start with it, so the two kinds cannot collide.
        _id = ID_PREFIX + attributeName;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getAttributeName()
    {
        return _attributeName;
    }

    @Override
    public <T> T accept(final SearchableFieldVisitor<T> visitor)
    {
        return visitor.visitDynamicAttribute(this);
    }
}
