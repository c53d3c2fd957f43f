/*
 * Carries the URI and description given when a link configuration is created. Both values are
 * stored unchanged and exposed read-only, with no validation in this class.
 */
package de.braretix.people.business.externallink.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class LinkConfigCreateModel {

    private final String _uri;

    private final String _description;

    public LinkConfigCreateModel(final String uri, final String description) {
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
