/*
 * Describes a searchable field by an id and the attribute name to query. A visitor has one method
 * per fixed field plus one for dynamic attributes, so callers can map any field to a result
 * without type checks.
 */
package de.braretix.people.business.search.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchableField
{
    @Nonnull
    String getId();

    @Nonnull
    String getAttributeName();

    @Nonnull
    <T> T accept(SearchableFieldVisitor<T> visitor);

    @ParametersAreNonnullByDefault
    interface SearchableFieldVisitor<T>
    {
        @Nonnull
        T visitFirstName();

        @Nonnull
        T visitLastName();

        @Nonnull
        T visitTitle();

        @Nonnull
        T visitAdditionalTitle();

        /**
         * Only the dynamic case receives the field. For the fixed cases, which method is called
         * already tells the visitor everything.
         */
        @Nonnull
        T visitDynamicAttribute(DynamicAttributeSearchableField dynamicAttributeField);
    }
}
