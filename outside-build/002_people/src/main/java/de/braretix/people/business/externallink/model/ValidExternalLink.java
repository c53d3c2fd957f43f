/*
 * Immutable pair of a URI and a description for an external link, readable through the two
 * getters.
 */
package de.braretix.people.business.externallink.model;

import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ValidExternalLink extends AbstractImmutableEqualsObject {

    private final String _uri;

    private final String _description;

    public ValidExternalLink(final String uri,
        final String description) {
        // The superclass receives the same two values that the fields below keep, uri first.
        super(uri, description);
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
