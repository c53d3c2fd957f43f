/*
 * Immutable JSON model of a tenant record with an id and a name. Jackson builds it through the
 * annotated constructor and ignores any other properties in the payload. The id goes through
 * whatever TenantId deserialization Jackson is set up with.
 */
package de.braretix.people.business.tenant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.domain.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantKafkaModel
{
    private final TenantId _id;
    private final String _name;

    /**
     * Because both properties are required, Jackson fails creation when either is absent. An
     * explicit JSON null is not rejected by this setting.
     */
    @JsonCreator
    public TenantKafkaModel(
            @JsonProperty(value = "id", required = true) final TenantId id,
            @JsonProperty(value = "name", required = true) final String name)
    {
        this._id = id;
        this._name = name;
    }

    @Nonnull
    public TenantId getId()
    {
        return _id;
    }

    @Nonnull
    public String getName()
    {
        return _name;
    }

    @Override
    public String toString()
    {
        // Renders both fields for log output, for example TenantKafkaModel{id=..., name=...}.
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("name", _name)
                .toString();
    }
}
