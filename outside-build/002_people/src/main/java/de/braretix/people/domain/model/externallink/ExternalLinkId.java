/*
 * UUID-based identifier for external links, created at random or parsed from "uuid" or
 * "EXTERNAL_LINK,uuid" text.
 */
package de.braretix.people.domain.model.externallink;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.people.domain.model.AbstractUUIDBasedId;
import de.braretix.people.domain.model.IdParser;
import de.braretix.people.domain.model.ItemType;
import de.braretix.permission.client.model.Role;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ExternalLinkId extends AbstractUUIDBasedId {
    public ExternalLinkId(final UUID id) {
        super(id, ItemType.EXTERNAL_LINK);
    }

    @Nonnull
    public static ExternalLinkId random() {
        return new ExternalLinkId(UUID.randomUUID());
    }

    @Nonnull
    @JsonCreator
    public static ExternalLinkId parse(final String linkId) {
        // The prefix is checked against the enum name, so "EXTERNAL_LINK,..." is accepted and
        // "TENANT,..." is rejected.
        return IdParser.parse(ItemType.EXTERNAL_LINK, linkId, s -> new ExternalLinkId(UUID.fromString(s)));
    }

    @Nonnull
    @Override
    public Role asPermissionRole() {
        // Callers always get UnsupportedOperationException; this id maps to no permission role.
        throw new UnsupportedOperationException();
    }
}
