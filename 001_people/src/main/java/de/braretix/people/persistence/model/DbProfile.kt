package de.braretix.people.persistence.model

import de.braretix.people.business.profile.model.BirthdayVisibility
import de.braretix.people.business.profile.model.KafkaProfileDto
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * Local copy of a profile from the "just.persons" topic. Deleted profiles stay as rows with
 * deleted = true.
 */
@Entity
@Table(name = "Profile")
data class DbProfile(
    @Id var id: Long,
    var uid: UUID?,
    var tenantId: UUID?,
    var firstName: String,
    var lastName: String,
    var title: String,
    var additionalTitle: String,
    var profileHash: String,
    var imageUrl: String,
    var birthday: LocalDate?,
    @Enumerated(EnumType.STRING) var birthdayVisibility: BirthdayVisibility,
    var blocked: Boolean,
    var active: Boolean,
    var deleted: Boolean,
    var modifiedAt: Instant,
) : DbAuditModel() {

    companion object {
        fun getFullName(profile: DbProfile) = "${profile.firstName} ${profile.lastName}".trim()

        /**
         * The birthday arrives as an ISO date string; a blank or unparsable one is stored as null.
         */
        fun toDbProfile(dto: KafkaProfileDto) = DbProfile(
            dto.id.id, dto.uid, dto.tenantId?.id, dto.firstName, dto.lastName, dto.title, dto.additionalTitle,
            dto.profileHash, dto.imageUrl, dto.birthday?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() },
            dto.birthdayVisibility, dto.blocked, dto.active, dto.deleted, dto.modifiedAt,
        )

        /**
         * Day and month are left out when the birthday visibility is NONE.
         */
        fun toProfile(profile: DbProfile, fields: Map<String, Collection<String>>): Profile {
            val birthday = profile.birthday?.takeIf { profile.birthdayVisibility != BirthdayVisibility.NONE }
            return Profile(
                ProfileId(profile.id), profile.uid, profile.tenantId?.let { TenantId(it) }, profile.firstName,
                profile.lastName, profile.title, profile.additionalTitle, profile.profileHash, profile.imageUrl,
                birthday?.dayOfMonth, birthday?.monthValue, profile.blocked, profile.active, fields, emptyList(),
            )
        }
    }
}
