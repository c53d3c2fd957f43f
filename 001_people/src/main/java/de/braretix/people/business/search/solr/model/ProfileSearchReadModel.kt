/*
 * Holds a flattened, read-only snapshot of one profile as a search model, implementing
 * SearchModel. The constructor takes the dynamic fields as an optional DynamicProfileFields
 * wrapper and keeps only a plain map of them. Every instance carries the same type tag from the
 * companion constant. toString lists most properties for logging.
 */
package de.braretix.people.business.search.solr.model

import com.google.common.base.MoreObjects
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID

open class ProfileSearchReadModel(
    val id: ProfileId,
    val uid: UUID?,
    val tenantId: TenantId?,
    val firstName: String,
    val lastName: String,
    val title: String,
    val additionalTitle: String,
    val profileHash: String,
    val imageUrl: String,
    val birthDay: Int?,
    val birthMonth: Int?,
    val blocked: Boolean,
    val active: Boolean,
    fields: DynamicProfileFields?,
    val userGroupIds: Set<UserGroupId>
) : SearchModel {
    /**
     * Every instance reports the same type value, taken from the companion's PROFILE constant.
     */
    val type: String = PROFILE
    /**
     * A null fields argument becomes an empty map, so readers never need a null check; otherwise
     * the map from the wrapper's fields property is used.
     */
    val fields: Map<String, Collection<String>> = fields?.fields ?: emptyMap()

    /**
     * uid, tenantId and type are left out of this output.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("firstName", firstName)
            .add("lastName", lastName)
            .add("title", title)
            .add("additionalTitle", additionalTitle)
            .add("profileHash", profileHash)
            .add("imageUrl", imageUrl)
            .add("birthDay", birthDay)
            .add("birthMonth", birthMonth)
            .add("blocked", blocked)
            .add("active", active)
            .add("fields", fields)
            .add("userGroupIds", userGroupIds)
            .toString()
    }

    companion object {
        const val PROFILE = "PROFILE"
    }
}
