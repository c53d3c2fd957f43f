/*
 * Runs two periodic jobs, and only when service.cluster-position is PRIMARY. One deletes
 * not-yet-imported user groups older than a configured duration (default seven days). The other
 * sends birthday notifications. Durations come from ISO-8601 property strings.
 */
package de.braretix.people.scheduled

import de.braretix.people.business.profile.BirthdayReminderService
import de.braretix.people.business.usergroup.UserGroupService
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
@ConditionalOnProperty(name = ["service.cluster-position"], havingValue = "PRIMARY")
class ScheduledJobs(
    private val userGroupService: UserGroupService,
    @Value("\${just.people.scheduled.cleanup.notYetImported.olderThan:P7D}")
    private val notYetImportedOlderThan: Duration,
    private val birthdayReminderService: BirthdayReminderService,
) {

  /**
   * The rate defaults to once per day, measured from each run's start.
   */
  @Scheduled(fixedRateString = "\${just.people.scheduled.cleanup.notYetImported.interval:P1D}")
  fun cleanupNotYetImportedGroups() {
    userGroupService.deleteOldNotYetImportedGroups(notYetImportedOlderThan)
  }
    
  /**
   * Fires daily at 00:30:00 in the server's default time zone.
   */
  @Scheduled(cron = "0 30 0 * * ?")
  fun sendBirthdayNotifications() {
    birthdayReminderService.sendBirthdayNotifications()
  }
}
