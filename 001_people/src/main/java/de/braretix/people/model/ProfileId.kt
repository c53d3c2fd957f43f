/*
 * Wraps a numeric profile identifier of item type PROFILE and links it to a permission role and a
 * search id. The companion parses it back from an id string or a profile role.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import de.braretix.people.business.search.model.SearchId
import de.braretix.people.utils.defaultSize
import de.braretix.permission.client.model.Role
import de.braretix.search.shared.model.SearchableId
import kotlin.jvm.JvmStatic

class ProfileId(id: Long) : LongId(id, ItemType.PROFILE), SearchId {
    override fun asPermissionRole(): Role = Role.profileRole(id)

    override fun toCanonicalId(): String = asString()

    /**
     * Explicitly picks SearchId's implementation of toSearchableId.
     */
    override fun toSearchableId(): SearchableId = super<SearchId>.toSearchableId()

    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(profileId: String): ProfileId {
            // IdParser handles the string for ItemType.PROFILE, and the lambda converts the
            // extracted part with toLong, which throws NumberFormatException if that part is not
            // numeric.
            return IdParser.parse(ItemType.PROFILE, profileId) {
                ProfileId(it.toLong())
            }
        }

        @JvmStatic
        fun parse(role: Role): ProfileId {
            // Throws IllegalArgumentException for a role that is not a profile role; otherwise the
            // role's string form is parsed as an id string.
            require(role.isProfileRole) { role.asString() + "not parsable as profileId." }
            return parse(role.asString())
        }

        // Because the result is a LinkedHashSet, input order is kept and duplicate numbers
        // collapse into one ProfileId.
        fun Iterable<Long>.toProfileIds(): Set<ProfileId> =
            mapTo(LinkedHashSet<ProfileId>(defaultSize)) { ProfileId(it) }
    }
}
