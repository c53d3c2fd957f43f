/*
 * Immutable name and tenant pair that Jackson builds from a JSON object through the annotated
 * constructor, reading the "name" and "tenantId" properties and skipping any other property;
 * toString prints both values.
 */
package de.braretix.people.business.usergroup.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.domain.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGroupKafkaModel
{
    @JsonCreator
    public UserGroupKafkaModel(
        @JsonProperty("name")
        final String name,

        @JsonProperty("tenantId")
        final TenantId tenantId)
    {
        this._name         = name;
        this._tenantId     = tenantId;
    }

    private final String _name;

    @Nonnull
    public String getName()
    {
        return this._name;
    }

    private final TenantId _tenantId;

    @Nonnull
    public TenantId getTenantId()
    {
        return this._tenantId;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("name", this.getName())
            .add("tenantId", this.getTenantId())
            .toString();
    }
}
