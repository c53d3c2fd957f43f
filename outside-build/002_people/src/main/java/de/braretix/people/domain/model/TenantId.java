/*
 * Tenant identifier backed by a UUID, created at random, parsed from text or taken from a
 * permission Role.
 */
package de.braretix.people.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.permission.client.model.Role;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TenantId extends AbstractUUIDBasedId {
    public TenantId(final UUID id) {
        super(id, ItemType.TENANT);
    }

    @Nonnull
    public static TenantId random() {
        return new TenantId(UUID.randomUUID());
    }

    @Nonnull
    @JsonCreator
    public static TenantId parse(final String tenantId) {
        // Accepts "uuid" or "TENANT,uuid"; UUID.fromString throws IllegalArgumentException on
        // malformed text.
        return IdParser.parse(ItemType.TENANT, tenantId, s -> new TenantId(UUID.fromString(s)));
    }

    @CheckForNull
    public static TenantId fromRole(final Role tenantRole) {
        // Returns null when the role carries no tenant id.
        final Optional<UUID> tenantId = tenantRole.getTenantId();
        return tenantId.map(TenantId::new)
                .orElse(null);
    }

    @Nonnull
    @Override
    public Role asPermissionRole() {
        // The role name is "TENANT," plus the UUID text, the same form as this id's toString.
        return Role.create("TENANT," + getId());
    }
}
