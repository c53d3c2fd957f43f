/*
 * Jackson-readable profile data whose creator accepts nullable text fields and exposes them as
 * non-null strings, with the empty string in place of any null value. Id, blocked and active are
 * taken as given, and toString lists every field.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects

/**
 * Extra JSON properties are skipped instead of failing with an unrecognized-property error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class StaticProfileFields @JsonCreator constructor(
    @param:JsonProperty("id")
    val id: ProfileId,

    @param:JsonProperty("firstName")
    firstName: String?,

    @param:JsonProperty("lastName")
    lastName: String?,

    @param:JsonProperty("title")
    title: String?,

    @param:JsonProperty("additionalTitle")
    additionalTitle: String?,

    @param:JsonProperty("profileHash")
    profileHash: String?,

    @param:JsonProperty("imageUrl")
    imageUrl: String?,

    @param:JsonProperty("blocked")
    val blocked: Boolean,

    @param:JsonProperty("active")
    val active: Boolean,
) {
    /**
     * Example: a JSON object with "firstName": null, or no firstName key at all, gives firstName
     * == "", because Jackson passes null for an absent creator parameter.
     */
    val firstName: String = firstName ?: ""

    val lastName: String = lastName ?: ""

    val title: String = title ?: ""

    val additionalTitle: String = additionalTitle ?: ""

    val profileHash: String = profileHash ?: ""

    val imageUrl: String = imageUrl ?: ""

    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("firstName", firstName)
        .add("lastName", lastName)
        .add("title", title)
        .add("additionalTitle", additionalTitle)
        .add("profileHash", profileHash)
        .add("imageUrl", imageUrl)
        .add("blocked", blocked)
        .add("active", active)
        .toString()
}
