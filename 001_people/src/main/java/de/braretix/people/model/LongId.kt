/*
 * Narrows AbstractId to Long values for ids that are numbers rather than UUIDs.
 */
package de.braretix.people.model

import de.braretix.permission.client.model.Role

abstract class LongId(
    id: Long,
    type: ItemType
) : AbstractId<Long>(id, type) {

    abstract override fun asPermissionRole(): Role
}
