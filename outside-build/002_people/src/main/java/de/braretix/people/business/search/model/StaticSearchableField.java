/*
 * Enumerates the four fixed searchable fields, each with a single id that also serves as its
 * attribute name. Each constant overrides accept to call its own visitor method. Adding a constant
 * therefore needs a matching visitor method and override.
 */
package de.braretix.people.business.search.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum StaticSearchableField implements SearchableField
{
    FIRSTNAME("firstName")
    {
        @Override
        public <T> T accept(final SearchableFieldVisitor<T> visitor)
        {
            return visitor.visitFirstName();
        }
    },
    LASTNAME("lastName")
    {
        @Override
        public <T> T accept(final SearchableFieldVisitor<T> visitor)
        {
            return visitor.visitLastName();
        }
    },
    TITLE("title")
    {
        @Override
        public <T> T accept(final SearchableFieldVisitor<T> visitor)
        {
            return visitor.visitTitle();
        }
    },
    ADDITIONAL_TITLE("additionalTitle")
    {
        @Override
        public <T> T accept(final SearchableFieldVisitor<T> visitor)
        {
            return visitor.visitAdditionalTitle();
        }
    };

    private final String _id;

    StaticSearchableField(final String id)
    {
        _id = id;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    /**
     * The id and attribute name are the same here: LASTNAME returns "lastName" for both. A dynamic
     * field's id differs from its attribute name by the prefix.
     */
    @Override
    public String getAttributeName()
    {
        return getId();
    }
}
