/*
 * Wraps free-form profile fields as a map from field name to its values.
 */
package de.braretix.people.domain.model.profile;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DynamicProfileFields {
    private final Map<String, Collection<String>> _fields;

    /**
     * Jackson builds it from a JSON object, and the map is stored as passed.
     */
    @JsonCreator
    public DynamicProfileFields(final Map<String, Collection<String>> fields) {
        _fields = fields;
    }

    /**
     * JsonAnyGetter flattens the map into the enclosing JSON object, so each field name becomes a
     * top-level property.
     */
    @JsonAnyGetter
    @Nonnull
    public Map<String, Collection<String>> getFields() {
        return _fields;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fields", _fields)
                .toString();
    }
}
