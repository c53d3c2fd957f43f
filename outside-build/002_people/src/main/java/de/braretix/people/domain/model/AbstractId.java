/*
 * Pairs a raw id value with an ItemType, and equality and hashing use both. Jackson writes an id
 * through toString as "TYPE,value", which is the form IdParser.parse accepts back.
 */
package de.braretix.people.domain.model;

import com.fasterxml.jackson.annotation.JsonValue;

import de.braretix.permission.client.model.Role;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractId<T> {
    private final T _id;
    private final ItemType _type;
    private final int _hash;
    private final Object[] _hashObjects;

    AbstractId(final T id, final ItemType type) {
        _id = id;
        _type = type;
        // Hash is computed once from the same array that equals compares, so hashCode and equals
        // always agree.
        _hashObjects = new Object[]{id, type};
        _hash = Arrays.hashCode(_hashObjects);
    }

    @Nonnull
    public final T getId() {
        return _id;
    }

    @Nonnull
    public ItemType getType() {
        return _type;
    }

    @Override
    public final int hashCode() {
        return _hash;
    }

    @Override
    public final boolean equals(final Object obj) {
        // Equality uses only type and raw value, not the concrete class: a PROFILE id 5 equals any
        // other PROFILE id 5 but not a TENANT id with value 5.
        return this == obj
                || obj instanceof AbstractId
                && Arrays.equals(_hashObjects, ((AbstractId<?>) obj)._hashObjects);
    }

    @Nonnull
    private String idToString() {
        return _id.toString();
    }

    @JsonValue
    @Override
    public final String toString() {
        return _type + "," + idToString();
    }

    @Nonnull
    public abstract Role asPermissionRole();

    @Nonnull
    public final String asString() {
        return toString();
    }
}
