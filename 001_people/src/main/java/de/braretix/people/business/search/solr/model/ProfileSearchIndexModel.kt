/*
 * Extends the profile read model with the set of roles the profile is visible for, and implements
 * SearchIndexModel so the profile can be handled as an index document.
 */
package de.braretix.people.business.search.solr.model

import com.google.common.base.MoreObjects
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID

/**
 * Every profile argument except visibleForRoles is handed to ProfileSearchReadModel, and this
 * class adds only visibleForRoles as its own property.
 */
class ProfileSearchIndexModel(
    id: ProfileId,
    uid: UUID?,
    tenantId: TenantId?,
    firstName: String,
    lastName: String,
    title: String,
    additionalTitle: String,
    profileHash: String,
    imageUrl: String,
    birthDay: Int?,
    birthMonth: Int?,
    blocked: Boolean,
    active: Boolean,
    dynamicProfileFields: DynamicProfileFields,
    userGroupIds: Set<UserGroupId>,
    val visibleForRoles: Set<String>
) : ProfileSearchReadModel(
    id,
    uid,
    tenantId,
    firstName,
    lastName,
    title,
    additionalTitle,
    profileHash,
    imageUrl,
    birthDay,
    birthMonth,
    blocked,
    active,
    dynamicProfileFields,
    userGroupIds
), SearchIndexModel {
    /**
     * Of the constructor arguments, only uid is left out of the output, while fields is printed
     * from the superclass.
     */
    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("tenantId", tenantId)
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
        .add("visibleForRoles", visibleForRoles)
        .toString()
}
