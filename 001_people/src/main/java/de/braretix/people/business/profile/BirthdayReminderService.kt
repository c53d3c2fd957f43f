/*
 * Runs the daily birthday reminder: finds today's birthday profiles, works out who may be told,
 * and sends one notification per birthday person. Manual reminders are loaded in batches of
 * profile ids, and tenant-wide subscribers are loaded once per distinct tenant. For each profile
 * the two subscriber sources are merged and de-duplicated. Only candidates whose read permission
 * on that profile comes back OK are kept, and the result goes to NotificationService. The injected
 * Clock decides what "today" is.
 */
package de.braretix.people.business.profile

import de.braretix.people.business.notification.NotificationService
import de.braretix.people.model.ProfileId
import de.braretix.people.model.ProfileId.Companion.toProfileIds
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.persistence.BirthdayReminderSubscriptionRepository
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.model.DbProfile
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.JustPermissionRequestConnector
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.time.Clock
import java.time.LocalDate

@Service
class BirthdayReminderService(
    private val birthdayReminderRepository: BirthdayReminderRepository,
    private val birthdayReminderSubscriptionRepository: BirthdayReminderSubscriptionRepository,
    private val profileRepository: ProfileRepository,
    private val notificationService: NotificationService,
    private val permissionRequestConnector: JustPermissionRequestConnector,
    private val clock: Clock,
) {

    fun sendBirthdayNotifications() {
        val birthdayProfiles = findBirthdayProfilesForToday()
        // Returning early avoids an empty repository query and the per-tenant lookups.
        if (birthdayProfiles.isEmpty()) {
            return
        }
        // Caps each repository query at 1,000 ids, so 2,500 birthday profiles cause three queries
        // of 1,000, 1,000 and 500 ids.
        val birthdayReminders = birthdayProfiles.chunked(1_000)
            .flatMap { profiles ->
                birthdayReminderRepository.findByReminderProfileIdIn(profiles.map { it.id })
            }
        // Profiles without a tenant are dropped here. Because the loop skips the same profiles,
        // every tenant that reaches getValue below has an entry.
        val allBirthdaySubscribers = birthdayProfiles
            .mapNotNull { it.tenantId }
            .distinct()
            .associateWith { tenantId -> birthdayReminderSubscriptionRepository.findSubscriberProfileIds(tenantId) }

        for (profile in birthdayProfiles) {
            val tenantId = profile.tenantId ?: continue
            val profileReadRole = Role.read(ProfileId(profile.id).asString())
            // Scans the whole reminder list for each profile to find the manual subscribers of
            // this birthday person.
            val manualSubscriberIds = birthdayReminders
                .filter { it.reminderProfileId == profile.id }
                .map { it.profileId }
            // distinct makes sure a person who is both a manual and a tenant-wide subscriber is
            // checked and notified only once.
            val profileIdsToNotify = (manualSubscriberIds + allBirthdaySubscribers.getValue(tenantId))
                .distinct()
                .filter { subId ->
                    permissionRequestConnector.hasRoles(setOf(profileReadRole), setOf(ProfileId(subId).asPermissionRole()))[profileReadRole] == AuthorizationResult.OK
                }
                .toProfileIds()
            // Profiles that end up with no permitted receivers send nothing.
            if (profileIdsToNotify.isNotEmpty()) {
                LoggerFactory.getLogger(BirthdayReminderService::class.java).info("Sending birthday notifications for profile ${profile.id} to ${profileIdsToNotify.size} people.")
                notificationService.sendBirthdayNotifications(TenantId(tenantId), ProfileId(profile.id), profile.firstName, DbProfile.getFullName(profile), profileIdsToNotify)
            }
        }
    }

    private fun findBirthdayProfilesForToday(): List<DbProfile> {
        // Reading the date through the injected Clock lets the day be fixed from outside, which
        // decides which month and day are queried.
        val today = LocalDate.now(clock)
        val birthdayProfiles = profileRepository.findProfilesByBirthday(today.monthValue, today.dayOfMonth)

        // In non-leap years, people born on 29 February are included on 1 March
        if (!today.isLeapYear && today.monthValue == 3 && today.dayOfMonth == 1) {
            val leapYearBirthdays = profileRepository.findProfilesByBirthday(2, 29)
            // The two query results are joined by plain list concatenation, with no de-duplication
            // step.
            return birthdayProfiles + leapYearBirthdays
        }

        return birthdayProfiles
    }
}
