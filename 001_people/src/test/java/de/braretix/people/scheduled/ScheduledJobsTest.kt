/*
 * Runs the scheduled jobs and the birthday reminder service directly against fresh tenants, then
 * checks the outcome in the repositories, the permission service and the notification topic.
 * Profiles are sent as events, so each test waits with eventually until they are stored and
 * readable before starting a job. The notifications helper reads the whole notification topic from
 * the start each time, so counts include earlier runs, and tests filter by target profile ids. The
 * birthday rules test builds its own service with a fixed clock, which keeps the date independent
 * of the day the tests run.
 */
package de.braretix.people.scheduled

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.people.PeopleTestBase
import de.braretix.people.business.notification.NotificationService
import de.braretix.people.business.profile.BirthdayReminderService
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.persistence.BirthdayReminderSubscriptionRepository
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.people.persistence.model.DbBirthdayReminderSubscription
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.JustPermissionRequestConnector
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.JdbcTemplate
import tools.jackson.databind.JsonNode
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

class ScheduledJobsTest : PeopleTestBase() {
    @Autowired lateinit var jobs: ScheduledJobs
    @Autowired lateinit var profiles: ProfileRepository
    @Autowired lateinit var reminders: BirthdayReminderRepository
    @Autowired lateinit var subscriptions: BirthdayReminderSubscriptionRepository
    @Autowired lateinit var notificationService: NotificationService
    @Autowired lateinit var connector: JustPermissionRequestConnector
    @Autowired lateinit var groups: UserGroupRepository
    @Autowired lateinit var members: UserGroupMemberRepository
    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired @Qualifier("KAFKA_STRING_PRODUCER") lateinit var producer: KafkaCleaningProducer<String, String>

    /**
     * The result is a multiple of 10 between 100,000,000 and 999,999,990, so id + 1 to id + 9
     * never meet another call's result. For example, 123,456,780 leaves 123,456,781 to 123,456,789
     * free.
     */
    private fun newId() = ThreadLocalRandom.current().nextLong(10_000_000, 100_000_000) * 10

    /** A fresh tenant; its all-users group comes first, as profiles created at once could race to make two. */
    private fun tenant() = UUID.randomUUID().also { call("GET", "/internal/$it/allUsersGroup") }

    private fun person(id: Long, tenant: UUID, first: String, birthday: LocalDate? = null, vararg more: Pair<String, Any>) =
        sendProfile(id, tenant, first, "Lane", "birthday" to "${birthday ?: ""}", "birthdayVisibility" to "FULL", *more)

    /**
     * Asks the permission service whether the reader's profile role holds read on the profile, and
     * any result other than OK counts as false.
     */
    private fun mayRead(reader: Long, profile: Long) = Role.read("PROFILE,$profile").let {
        connector.hasRoles(setOf(it), setOf(Role.profileRole(reader)))[it] == AuthorizationResult.OK
    }

    /** All birthday notifications about [targets] on the topic so far. */
    private fun notifications(vararg targets: Long): List<JsonNode> {
        // Flushing first makes the job's records reach the topic before the end offsets are taken.
        producer.flush()
        val wanted = targets.map { "PROFILE,$it" }
        KafkaConsumer(mapOf<String, Any>("bootstrap.servers" to bootstrapServers), StringDeserializer(), StringDeserializer()).use { c ->
            val parts = c.partitionsFor(NotificationKafkaProducer.TOPIC).map { TopicPartition(it.topic(), it.partition()) }
            c.assign(parts)
            c.seekToBeginning(parts)
            // The end offsets taken here bound the read, so the loop stops once every partition
            // reaches them.
            val end = c.endOffsets(parts)
            val found = ArrayList<JsonNode>()
            while (parts.any { c.position(it) < end.getValue(it) }) {
                // path returns a missing node instead of null, so records without a targetId are
                // skipped.
                c.poll(Duration.ofMillis(500)).map { JSON.readTree(it.value()) }.filterTo(found) { it.path("targetId").asString() in wanted }
            }
            return found
        }
    }

    @Test
    fun `the birthday job notifies who asked for a reminder, in each locale`() {
        val tenant = tenant()
        val bea = newId()
        val rex = bea + 1
        // Today's month and day in the year 2000, so the birthday falls on the job's run date.
        person(bea, tenant, "Bea", LocalDate.now().withYear(2000))
        person(rex, tenant, "Rex")
        assertEquals(200, call("POST", "/internal/$tenant/birthdayList/enable").statusCode())
        // Retried until rex's reminder on bea is accepted, since both profiles must be processed
        // first.
        eventually { assertEquals(200, call("POST", "/api/profiles/birthdayList/reminder/$bea", token(rex, tenant)).statusCode()) }

        jobs.sendBirthdayNotifications()

        // single fails unless exactly one notification names bea as its target.
        val n = notifications(bea).single()
        assertEquals(listOf("PROFILE,$rex"), n["receivers"].values().map { it.asString() })
        assertEquals(listOf(tenant.toString(), "PERSON_HAS_BIRTHDAY", "people"), listOf("tenantId", "type", "appId").map { n[it].asString() })
        assertEquals("Bea has a birthday today", n["title"].asString())
        assertEquals("Bea hat heute Geburtstag", n["localizedTitle"]["de"].asString())
        assertEquals("Today Bea Lane celebrates a birthday. Send your congratulations!", n["localizedText"]["en"].asString())
        assertEquals("Heute feiert Bea Lane Geburtstag. Senden Sie Ihre Glückwünsche!", n["localizedText"]["de"].asString())
    }

    @Test
    fun `birthday rules - 29 February on 1 March of other years, visibility, activity, tenant switch, subscribers, permission`() {
        val tenant = tenant()
        val off = tenant() // birthday list not enabled
        val leap = newId()
        // These are ids leap + 1 to leap + 4, in that order.
        val (march, hidden, inactive, sub) = (1..4).map { leap + it }
        val (stranger, offBirthday, offSub) = (5..7).map { leap + it }
        val firstOfMarch = LocalDate.of(1990, 3, 1)
        person(leap, tenant, "Leo", LocalDate.of(2000, 2, 29))
        person(march, tenant, "Mia", firstOfMarch)
        person(hidden, tenant, "Hid", firstOfMarch, "birthdayVisibility" to "NONE")
        person(inactive, tenant, "Ina", firstOfMarch, "active" to false)
        person(sub, tenant, "Sub")
        // stranger lives in yet another tenant, created just for it.
        person(stranger, tenant(), "Str")
        person(offBirthday, off, "Off", firstOfMarch)
        person(offSub, off, "Osu")
        assertEquals(200, call("POST", "/internal/$tenant/birthdayList/enable").statusCode())
        // Waits until sub and offSub may read the profiles these rules concern and until stranger
        // is stored.
        eventually { assertTrue(mayRead(sub, march) && mayRead(sub, leap) && mayRead(offSub, offBirthday) && profiles.existsById(stranger)) }
        // Nothing in the program writes subscriptions yet, and the endpoint refuses a stranger's reminder.
        subscriptions.saveAll(listOf(DbBirthdayReminderSubscription(sub), DbBirthdayReminderSubscription(offSub)))
        reminders.save(DbBirthdayReminder(stranger, march))
        // Each call builds the service with a clock fixed at noon UTC on the given day, so the job
        // sees that date.
        fun runOn(day: String) = BirthdayReminderService(
            reminders, subscriptions, profiles, notificationService, connector,
            Clock.fixed(Instant.parse("${day}T12:00:00Z"), ZoneOffset.UTC)
        ).sendBirthdayNotifications()
        val all = longArrayOf(leap, march, hidden, inactive, offBirthday)

        // 2027 has no 29 February, so Leo's birthday falls on 1 March together with Mia's. The
        // hidden, inactive and other-tenant profiles are left out, and only sub is told.
        runOn("2027-03-01")
        val first = notifications(*all)
        assertEquals(setOf("PROFILE,$leap", "PROFILE,$march"), first.map { it["targetId"].asString() }.toSet())
        first.forEach { assertEquals(listOf("PROFILE,$sub"), it["receivers"].values().map { r -> r.asString() }) }

        // 2028 is a leap year, so on 1 March only Mia has a birthday: one more notification, and
        // two about march in all.
        runOn("2028-03-01")
        assertEquals(first.size + 1, notifications(*all).size)
        assertEquals(2, notifications(march).size)
    }

    @Test
    fun `the cleanup job deletes notYetImported groups older than its setting, with their members`() {
        val old = UUID.randomUUID()
        val young = UUID.randomUUID()
        val profile = newId()
        // The import consumer must be running before the records are sent.
        awaitListener("userGroupMemberImportConsumer")
        // Each key names a profile and a group id, and the empty object is the whole value.
        send("just.people.import.userGroupMembers", "$profile@$old", "{}")
        send("just.people.import.userGroupMembers", "$profile@$young", "{}")
        eventually { assertEquals(2, members.findByProfileIdIn(listOf(profile)).size) }
        // Backdates the creation of the old group only, by eight days.
        jdbc.update("UPDATE user_group SET created_at = created_at - interval '8 days' WHERE id = ?", old)

        jobs.cleanupNotYetImportedGroups()

        assertFalse(groups.existsById(old))
        assertTrue(groups.existsById(young))
        assertEquals(listOf(young), members.findByProfileIdIn(listOf(profile)).map { it.userGroupId })
        // Members removed with the group are published as false under group@profile keys.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "USER_GROUP,$old@PROFILE,$profile" && v == "false" }
    }
}
