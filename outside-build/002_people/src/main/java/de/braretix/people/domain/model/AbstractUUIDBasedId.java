/*
 * Base for ids backed by a UUID, adding a 16-byte binary form.
 */
package de.braretix.people.domain.model;

import java.nio.ByteBuffer;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractUUIDBasedId extends AbstractId<UUID> {
    private static final int UUID_BYTES = 16;

    public AbstractUUIDBasedId(final UUID id, final ItemType type) {
        super(id, type);
    }

    @Nonnull
    public byte[] toByteArray() {
        return ByteBuffer.allocate(UUID_BYTES)
                .putLong(getId().getMostSignificantBits())
                .putLong(getId().getLeastSignificantBits())
                .array();
    }
}
