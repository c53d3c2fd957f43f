/*
 * Narrows AbstractId to UUID values, while each subclass still supplies its own permission role.
 */
package de.braretix.people.model

import de.braretix.permission.client.model.Role
import java.util.UUID

abstract class AbstractUUIDBasedId(
    id: UUID,
    type: ItemType
) : AbstractId<UUID>(id, type) {
    abstract override fun asPermissionRole(): Role
}
