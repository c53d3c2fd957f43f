/*
 * Unchecked base for authorization failures, so the check methods can throw NotFound or NotAllowed
 * without callers having to declare them.
 */
package de.braretix.people.authorization;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AuthorizationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException() {
    }

    public AuthorizationException(final String message) {
        super(message);
    }

}
