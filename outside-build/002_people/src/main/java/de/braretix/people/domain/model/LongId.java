/*
 * Base for ids whose raw value is a long, boxed to Long for AbstractId.
 */
package de.braretix.people.domain.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class LongId extends AbstractId<Long> {
    public LongId(final long id, final ItemType type) {
        super(id, type);
    }
}
