/*
 * Holds one person's record, with fixed attributes plus multi-valued free-form fields, and
 * converts it to and from two other models and a CSV row. Reading from ProfileSearchReadModel
 * rebuilds a Profile property by property, with external links supplied by the caller. Converting
 * to ProfileSearchIndexModel copies the same properties back and adds group and role sets. The CSV
 * export picks its columns, and their order, from the given attribute configs.
 */
package de.braretix.people.business.profile.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableSet
import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.business.externallink.model.ValidExternalLink
import de.braretix.people.business.search.solr.model.ProfileSearchIndexModel
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID
import javax.annotation.Nonnull

data class Profile @JsonCreator constructor(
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
    val isBlocked: Boolean,
    val isActive: Boolean,
    val fields: Map<String, Collection<String>>,
    val externalLinks: List<ValidExternalLink>
) {
    companion object {
        /**
         * External links are not read from the read model: callers pass them in, and by default
         * the profile gets an empty list.
         */
        fun ProfileSearchReadModel.toProfile(links: List<ValidExternalLink> = emptyList()) =
                Profile(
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
                        fields,
                        links
                )

        /**
         * Null group or role sets become empty sets, so the index model always receives immutable,
         * non-null sets. External links are not carried over.
         */
        fun Profile.toProfileSearchIndexModel(
            userGroupIds: Set<UserGroupId>?,
            visibleForRoles: Set<String>?
        ): ProfileSearchIndexModel =
            ProfileSearchIndexModel(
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
                    isBlocked,
                    isActive,
                    DynamicProfileFields(fields),
                    ImmutableSet.copyOf(userGroupIds ?: setOf()),
                    ImmutableSet.copyOf(visibleForRoles ?: setOf())
            )
    }

    @Nonnull
    fun toCsvString(attributeConfigs: ImmutableList<ProfileAttributeConfig>): String {
        val attributeNames = attributeConfigs.map { it.name }

        // There is one entry per config, in config order. Each entry is passed through csvEscape
        // before the entries are joined with ';', and an empty config list gives an empty string.
        return attributeNames
                .map {
                    // Matching is by name. The five built-in attribute names map to fixed
                    // properties, and any other name is looked up in fields. For example,
                    // fields["dept"] = ["A", "B"] gives "A, B", and a missing key gives an empty
                    // entry.
                    when {
                        it == ProfileAttributeConfig.FIRST_NAME.name -> firstName
                        it == ProfileAttributeConfig.LAST_NAME.name -> lastName
                        it == ProfileAttributeConfig.TITLE.name -> title
                        it == ProfileAttributeConfig.ADDITIONAL_TITLE.name -> additionalTitle
                        // Writes the words "active" or "inactive" rather than a boolean.
                        it == ProfileAttributeConfig.ACTIVE.name -> if (isActive) "active" else "inactive"
                        else -> fields.getOrDefault(it, emptyList()).joinToString(", ")
                    }
                }
                .joinToString(";") { JustCsvUtils.csvEscape(it) }
    }
}
