/*
 * An unchecked base exception for repository failures, so callers need not declare it. It can be
 * built from a message, a cause, or both, and its arguments are marked non-null by default.
 */
package de.braretix.people.domain;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class RepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RepositoryException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public RepositoryException(final Throwable throwable) {
        super(throwable);
    }

    public RepositoryException(final String message) {
        super(message);
    }
}
