/*
 * Parses id text that is either a bare value or "TYPE,value" and hands the value part to a
 * caller-supplied constructor.
 */
package de.braretix.people.domain.model;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class IdParser {
    @Nonnull
    public static <ID> ID parse(final ItemType type, @Nullable final String idStr, final Function<String, ID> constructor) {
        // A bare "42" passes through, and "PROFILE,42" passes only for type PROFILE; null, a wrong
        // prefix or extra commas all throw.
        if (idStr != null) {
            final String[] parts = idStr.split(",");
            if (parts.length == 1) {
                return constructor.apply(parts[0]);
            } else if (parts.length == 2 && type.name().equals(parts[0])) {
                return constructor.apply(parts[1]);
            }
        }
        throw new IllegalArgumentException("Could not parse '" + idStr + "'. Expected a " + type + " id");
    }
}
