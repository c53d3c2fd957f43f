/*
 * Wraps a UUID tenant identifier of item type TENANT. It can create random ids, parse id strings
 * and convert to and from permission roles.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import de.braretix.permission.client.model.Role
import java.util.UUID
import kotlin.jvm.JvmStatic

class TenantId(id: UUID) : AbstractUUIDBasedId(id, ItemType.TENANT) {
    /**
     * The role name is "TENANT," followed by the UUID's string form.
     */
    override fun asPermissionRole(): Role = Role.create("TENANT," + id)

    companion object {
        @JvmStatic
        fun random() = TenantId(UUID.randomUUID())

        @JvmStatic
        @JsonCreator
        fun parse(tenantId: String): TenantId {
            return IdParser.parse(ItemType.TENANT, tenantId) {
                TenantId(UUID.fromString(it))
            }
        }

        @JvmStatic
        fun fromRole(tenantRole: Role): TenantId? {
            // Returns null when the role carries no tenant id.
            return tenantRole.tenantId.map { TenantId(it) }.orElse(null)
        }
    }
}
