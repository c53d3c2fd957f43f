/*
 * Carries one profile as read from a Kafka message. Jackson builds it through the annotated
 * constructor and skips unknown JSON properties. Optional texts and the visibility are normalized
 * in property initializers, so readers never see null for them. uid, tenantId and the raw birthday
 * string stay nullable.
 */
package de.braretix.people.business.profile.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId

import java.time.Instant
import java.util.UUID

import javax.annotation.ParametersAreNonnullByDefault

/**
 * id and modifiedAt are non-nullable Kotlin types, so construction fails if the JSON gives null
 * for them. The optional parameters are plain constructor arguments, and only their normalized
 * copies become properties.
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
class KafkaProfileDto @JsonCreator constructor(
    @JsonProperty("id") val id: ProfileId,
    @JsonProperty("uid") val uid: UUID?,
    @JsonProperty("tenantId") val tenantId: TenantId?,
    @JsonProperty("firstName") firstName: String?,
    @JsonProperty("lastName") lastName: String?,
    @JsonProperty("title") title: String?,
    @JsonProperty("additionalTitle") additionalTitle: String?,
    @JsonProperty("profileHash") profileHash: String?,
    @JsonProperty("imageUrl") imageUrl: String?,
    @JsonProperty("birthday") val birthday: String?,
    @JsonProperty("birthdayVisibility") birthdayVisibility: BirthdayVisibility?,
    @JsonProperty("blocked") val blocked: Boolean,
    @JsonProperty("active") val active: Boolean,
    @JsonProperty("deleted") val deleted: Boolean,
    @JsonProperty("modifiedAt") val modifiedAt: Instant
) {

    // missing texts default to empty strings, a missing visibility to NONE
    val firstName = firstName ?: ""

    val lastName = lastName ?: ""

    val title = title ?: ""

    val additionalTitle = additionalTitle ?: ""

    val profileHash = profileHash ?: ""

    val imageUrl = imageUrl ?: ""

    val birthdayVisibility = birthdayVisibility ?: BirthdayVisibility.NONE

    /**
     * Prints the normalized values, so a missing first name appears as an empty string rather than
     * null, while birthday is printed as received.
     */
    override fun toString() = MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("uid", uid)
            .add("tenantId", tenantId)
            .add("firstName", firstName)
            .add("lastName", lastName)
            .add("title", title)
            .add("additionalTitle", additionalTitle)
            .add("profileHash", profileHash)
            .add("imageUrl", imageUrl)
            .add("birthday", birthday)
            .add("birthdayVisibility", birthdayVisibility)
            .add("blocked", blocked)
            .add("active", active)
            .add("deleted", deleted)
            .add("modifiedAt", modifiedAt)
            .toString()
}
