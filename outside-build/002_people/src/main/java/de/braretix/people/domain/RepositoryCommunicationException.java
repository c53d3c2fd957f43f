/*
 * An unchecked subtype of RepositoryException that always carries a cause. Unlike its parent it
 * has no message-only constructor, and any handler catching RepositoryException also catches it.
 */
package de.braretix.people.domain;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class RepositoryCommunicationException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public RepositoryCommunicationException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public RepositoryCommunicationException(final Throwable throwable) {
        super(throwable);
    }
}
