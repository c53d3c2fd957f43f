/*
 * Immutable record of an external link's id, its URI with placeholders, and its description. All
 * three values are set once in the constructor and can only be read back through the getters.
 */
package de.braretix.people.business.externallink.model;

import de.braretix.people.domain.model.externallink.ExternalLinkId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ExternalLinkConfig {

    private final ExternalLinkId _id;

    /**
     * Stored exactly as given; this class performs no placeholder substitution and no URI
     * validation.
     */
    private final String _placeholderUri;

    private final String _description;

    public ExternalLinkConfig(final ExternalLinkId id,
        final String placeholderUri, final String description) {
        _id = id;
        _placeholderUri = placeholderUri;
        _description = description;
    }

    @Nonnull
    public ExternalLinkId getId() {
        return _id;
    }

    @Nonnull
    public String getPlaceholderUri() {
        return _placeholderUri;
    }

    @Nonnull
    public String getDescription() {
        return _description;
    }

}
