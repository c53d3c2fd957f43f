/*
 * Identifier for external links, backed by a UUID and typed EXTERNAL_LINK. It can be generated at
 * random or parsed from JSON text.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import de.braretix.permission.client.model.Role
import java.util.UUID

class ExternalLinkId(id: UUID) : AbstractUUIDBasedId(id, ItemType.EXTERNAL_LINK) {

    /**
     * External links map to no permission role, so calling this throws.
     */
    override fun asPermissionRole(): Role {
        throw UnsupportedOperationException()
    }

    companion object {
        fun random(): ExternalLinkId = ExternalLinkId(UUID.randomUUID())

        @JsonCreator
        @JvmStatic
        fun parse(linkId: String): ExternalLinkId {
            return IdParser.parse(ItemType.EXTERNAL_LINK, linkId) { idStr: String -> ExternalLinkId(UUID.fromString(idStr)) }
        }
    }
}
