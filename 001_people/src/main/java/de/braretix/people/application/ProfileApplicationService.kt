/*
 * Guards profile operations on birthday reminders and absence information before handing them to
 * ProfileService. The absence methods and the two all-reminder methods first read the tenant's
 * feature config and throw UnsupportedFeatureException when the feature they need is off. Access
 * to another profile is checked through the AuthorizationContext, using read or manage roles built
 * from the target profile id. Absence results from ProfileService are turned into AbsenceDto with
 * the same feature config that passed the check.
 */
package de.braretix.people.application

import de.braretix.people.application.model.AbsenceDto
import de.braretix.people.application.model.AbsenceDto.Companion.toAbsenceDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.config.ConfigService
import de.braretix.people.config.UnsupportedFeatureException
import de.braretix.people.model.ProfileId
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.stereotype.Service

@Service
class ProfileApplicationService(
    private val profileService: ProfileService,
    private val configService: ConfigService
) {
    /**
     * Both all-reminder methods act only on the caller's own profile, taken from the context, and
     * only after the birthday list feature check.
     */
    fun isAllBirthdayReminderActive(authCtx: AuthorizationContext): Boolean {
        checkBirthdayListEnabled(authCtx)
        return profileService.isAllBirthdayReminderActive(authCtx.profileId)
    }

    fun setAllBirthdayReminderActive(authCtx: AuthorizationContext, active: Boolean): Boolean {
        checkBirthdayListEnabled(authCtx)
        return profileService.setAllBirthdayReminderActive(authCtx.profileId, active)
    }

    /**
     * Throws when the tenant's feature config has the birthday list switched off; the two
     * all-reminder methods share this check.
     */
    private fun checkBirthdayListEnabled(authCtx: AuthorizationContext) {
        if (configService.getFeatureConfig(authCtx.tenantId).isBirthdayListEnabled.not()) {
            throw UnsupportedFeatureException("Feature is not enabled")
        }
    }

    /**
     * The read role is checked on the reminded profile, but the reminder is stored under the
     * caller's own profile id.
     */
    fun saveBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        authCtx.check(Role.read(reminderProfileId.toString()))
        profileService.saveBirthdayReminder(
            profileId = authCtx.profileId,
            reminderProfileId = reminderProfileId
        )
    }

    fun deleteBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        authCtx.check(Role.read(reminderProfileId.toString()))
        profileService.deleteBirthdayReminder(
            profileId = authCtx.profileId,
            reminderProfileId = reminderProfileId
        )
    }

    fun getAbsenceInformation(authCtx: AuthorizationContext, profileId: ProfileId): AbsenceDto {
        val featureConfig = configService.getFeatureConfig(authCtx.tenantId)

        // Reading absence data needs at least one of status or note enabled; the call is refused
        // only when both are off.
        if (featureConfig.isAbsenceStatusEnabled.not() && featureConfig.isAbsenceNoteEnabled.not()) {
            throw UnsupportedFeatureException("Feature is not enabled")
        }

        authCtx.check(Role.read(profileId.toString()))

        return profileService.getAbsenceInformation(profileId).toAbsenceDto(
            featureConfig
        )
    }

    fun changeAbsenceStatus(authCtx: AuthorizationContext, profileId: ProfileId, absenceStatus: Boolean): AbsenceDto {
        val featureConfig = configService.getFeatureConfig(authCtx.tenantId)

        if (featureConfig.isAbsenceStatusEnabled.not()) {
            throw UnsupportedFeatureException("Feature is not enabled")
        }

        // Changing one's own absence needs no role; for any other profile the caller must hold the
        // manage role for that profile.
        if (profileId != authCtx.profileId) {
            authCtx.check(Role.manage(profileId.toString()))
        }

        return profileService.changeAbsenceStatus(profileId, absenceStatus).toAbsenceDto(
            featureConfig
        )
    }

    fun changeAbsenceNote(authCtx: AuthorizationContext, profileId: ProfileId, absenceNote: String): AbsenceDto {
        val featureConfig = configService.getFeatureConfig(authCtx.tenantId)

        if (featureConfig.isAbsenceNoteEnabled.not()) {
            throw UnsupportedFeatureException("Feature is not enabled")
        }

        if (profileId != authCtx.profileId) {
            authCtx.check(Role.manage(profileId.toString()))
        }
        // A note longer than 50 characters fails with IllegalArgumentException; an empty note
        // passes.
        require(absenceNote.length <= 50) {
            "Absence information must be between 0 and 50 characters"
        }

        return profileService.changeAbsenceNote(profileId, absenceNote).toAbsenceDto(
            featureConfig
        )
    }

    fun getAbsenceInformation(authCtx: AuthorizationContext, profileIds: Set<ProfileId>): Map<ProfileId, AbsenceDto> {
        val featureConfig = configService.getFeatureConfig(authCtx.tenantId)

        if (featureConfig.isAbsenceStatusEnabled.not() && featureConfig.isAbsenceNoteEnabled.not()) {
            throw UnsupportedFeatureException("Feature is not enabled")
        }

        // Asks for read roles on all ids in one request and keeps only the roles answered OK. It
        // recovers their profile ids and loads absence data for those alone. Ids that are not
        // authorized or cannot be parsed are left out of the map rather than failing the call.
        return authCtx.has(profileIds.mapToSet { Role.read(it.toString()) })
            .filter { it.value == AuthorizationResult.OK }
            .map { parseRole(it.key) }
            .filterNotNull()
            .toSet()
            .let { profileService.getAbsenceInformationForProfiles(it) }
            .mapValues { it.value.toAbsenceDto(featureConfig) }
    }

    companion object {
        // The profile id is the part after the single '@' in the role string
        private fun parseRole(role: Role?): ProfileId? {
            if (role == null) {
                return null
            }
            val split = role.asString().split("@")
            // A role string without exactly one '@' splits into some other number of parts and
            // yields null, so that profile is skipped.
            return if (split.size == 2) {
                ProfileId.parse(split[1])
            } else {
                null
            }
        }
    }
}
