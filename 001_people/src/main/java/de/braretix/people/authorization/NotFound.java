/*
 * Signals that roles were unknown to the permission service, carrying the roles themselves instead
 * of a message.
 */
package de.braretix.people.authorization;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NotFound extends AuthorizationException {

    private static final long serialVersionUID = 1L;
    /**
     * Readers get the roles through getNotFound, since the exception message stays null.
     */
    private final ImmutableSet<? extends Role> _notFound;

    public NotFound(final Set<? extends Role> notFound) {
        // Copies a mutable set so later changes by the caller cannot alter the reported roles.
        this(ImmutableSet.copyOf(notFound));
    }

    public NotFound(final ImmutableSet<? extends Role> notFound) {
        _notFound = notFound;
    }

    @Nonnull
    public ImmutableSet<? extends Role> getNotFound() {
        return _notFound;
    }

}
