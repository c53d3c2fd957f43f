/*
 * Common identity for profiles and user groups in search. It converts to and from a canonical
 * string whose leading item type, followed by a comma, selects the concrete id class. Conversion
 * from a SearchableId goes by its type name instead.
 */
package de.braretix.people.business.search.model

import de.braretix.people.model.ItemType
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.search.shared.model.SearchableId

import java.util.UUID

interface SearchId {
    fun toCanonicalId(): String

    fun toSearchableId() = SearchableId.fromCanonicalId(toCanonicalId())

    companion object {
        fun fromCanonicalId(canonicalId: String): SearchId =
            if (canonicalId.hasIdType(ItemType.PROFILE)) {
                ProfileId.parse(canonicalId)
            } else if (canonicalId.hasIdType(ItemType.USER_GROUP)) {
                UserGroupId.parse(canonicalId)
            } else {
                throw IllegalArgumentException("$canonicalId is neither a ProfileId nor a UserGroupId")
            }

        // The match includes the comma, so the item type must be the whole first comma-separated
        // segment.
        private fun String.hasIdType(type: ItemType) = startsWith("$type,")

        fun SearchableId.toSearchId(): SearchId = when (type) {
            "PROFILE" -> ProfileId(value.toLong())
            "USER_GROUP" -> UserGroupId(UUID.fromString(value))
            else -> error("Unsupported search id $type")
        }
    }
}
