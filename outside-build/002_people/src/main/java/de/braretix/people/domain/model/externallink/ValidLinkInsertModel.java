/*
 * Holds the URI and description of a link to insert; it performs no validation itself and stores
 * both values as given.
 */
package de.braretix.people.domain.model.externallink;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ValidLinkInsertModel {
    private final String _uri;
    private final String _description;

    public ValidLinkInsertModel(String uri, String description) {
        _uri = uri;
        _description = description;
    }

    @Nonnull
    public String getUri() {
        return _uri;
    }

    @Nonnull
    public String getDescription() {
        return _description;
    }
}
