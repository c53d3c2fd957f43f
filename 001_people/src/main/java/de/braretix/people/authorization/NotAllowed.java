/*
 * Signals that a profile lacks one or more roles, carrying their names in the exception message.
 */
package de.braretix.people.authorization;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;

import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NotAllowed extends AuthorizationException {
    private static final long serialVersionUID = 1L;

    public NotAllowed(final ImmutableSet<? extends Role> notAllowed) {
        // Names are gathered into a set before joining, so their order is unspecified and equal
        // strings appear once: roles "a" and "b" give "a,b" or "b,a". An empty set gives an empty
        // message.
        this(String.join(",", notAllowed.stream().map(r -> r.asString()).collect(Collectors.toSet())));
    }

    public NotAllowed(final String message) {
        super(message);
    }

}
