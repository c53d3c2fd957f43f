/*
 * Wraps a UUID user group identifier of item type USER_GROUP and links it to a permission role and
 * a search id. The companion creates random ids and parses id strings or user group roles.
 */
package de.braretix.people.model

import de.braretix.people.business.search.model.SearchId
import de.braretix.permission.client.model.Role
import de.braretix.search.shared.model.SearchableId
import java.util.UUID
import kotlin.jvm.JvmStatic

class UserGroupId(id: UUID) : AbstractUUIDBasedId(id, ItemType.USER_GROUP), SearchId {
    override fun asPermissionRole(): Role = Role.userGroupRole(id)

    override fun toCanonicalId(): String = asString()

    /**
     * Explicitly picks SearchId's implementation of toSearchableId.
     */
    override fun toSearchableId(): SearchableId = super<SearchId>.toSearchableId()

    companion object {

        @JvmStatic
        fun random() = UserGroupId(UUID.randomUUID())

        @JvmStatic
        fun parse(groupId: String): UserGroupId {
            // IdParser handles the string for ItemType.USER_GROUP, and UUID.fromString throws
            // IllegalArgumentException if the extracted part is not a valid UUID.
            return IdParser.parse(ItemType.USER_GROUP, groupId) {
                UserGroupId(UUID.fromString(it))
            }
        }

        @JvmStatic
        fun parse(role: Role): UserGroupId {
            // Throws IllegalArgumentException for a role that is not a user group role, then
            // parses the role's string form.
            require(role.isUserGroupRole) { role.asString() + "not parsable as user group id." }
            return parse(role.asString())
        }
    }
}
