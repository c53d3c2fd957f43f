/*
 * Drives the profile consumers through just.persons and just.persons.profileAttributes. It checks
 * the effects in the database, the Solr index and the membership topic. Each test uses a random
 * profile id and a fresh tenant, so tests do not see each other's data. Checks are wrapped in
 * eventually because consumption is asynchronous.
 */
package de.braretix.people.business.profile

import de.braretix.people.PeopleTestBase
import de.braretix.people.persistence.ProfileAttributeRepository
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.persistence.UserGroupRepository
import org.apache.solr.client.solrj.SolrClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID
import kotlin.random.Random

class ProfileServiceTest : PeopleTestBase() {
    @Autowired lateinit var profiles: ProfileRepository
    @Autowired lateinit var attributes: ProfileAttributeRepository
    @Autowired lateinit var groups: UserGroupRepository
    @Autowired lateinit var members: UserGroupMemberRepository
    @Autowired lateinit var solr: SolrClient

    /**
     * Random ten-digit ids, so a clash with rows from earlier runs is unlikely.
     */
    private fun newProfile() = Random.nextLong(1_000_000_000, 9_000_000_000)
    /**
     * Retries until exactly one all-users group exists for the tenant and returns its id. Here
     * that group comes from the tenant's first profile record.
     */
    private fun allUsersGroup(tenant: UUID) = eventually {
        groups.findByAllTenantUsersIsTrueAndTenantId(tenant).let { assertEquals(1, it.size); it[0].id }
    }
    private fun memberIds(group: UUID) = members.findByUserGroupId(group).map { it.profileId }

    @Test
    fun `a profile record is stored, indexed and joins the tenant's all-users group, then updated and soft-deleted`() {
        val id = newProfile()
        val tenant = UUID.randomUUID()
        sendProfile(id, tenant, "Ann", "Kafka")
        val group = allUsersGroup(tenant)
        eventually { assertEquals(listOf(id), memberIds(group)) }
        // The membership event key joins group and profile with "@". Its value is "true" on
        // joining and "false" on leaving, as checked at the end of this test.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "USER_GROUP,$group@PROFILE,$id" && v == "true" }
        eventually { assertEquals("Ann", solr.getById("PROFILE,$id")?.get("firstName")) }

        sendProfile(id, tenant, "Bea", "Kafka")
        eventually {
            assertEquals("Bea", profiles.findById(id).get().firstName)
            assertEquals("Bea", solr.getById("PROFILE,$id")?.get("firstName"))
        }

        // The deleted flag keeps the row but marks it deleted, removes the Solr document and ends
        // the group membership.
        sendProfile(id, tenant, "Bea", "Kafka", "deleted" to true)
        eventually {
            assertTrue(profiles.findById(id).get().deleted)
            assertNull(solr.getById("PROFILE,$id"))
            assertEquals(emptyList<Long>(), memberIds(group))
        }
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "USER_GROUP,$group@PROFILE,$id" && v == "false" }
    }

    @Test
    fun `a tombstone or an unreadable record on just persons changes nothing and holds up no later record`() {
        val id = newProfile()
        val tenant = UUID.randomUUID()
        sendProfile(id, tenant, "Cem", "Kafka")
        val group = allUsersGroup(tenant)
        eventually { assertEquals(listOf(id), memberIds(group)) }

        // Both the null value (tombstone) and the truncated JSON are sent before a valid record.
        // If either were taken as a delete, or stalled the consumer, the checks below would fail.
        send("just.persons", "PROFILE,$id", null)
        send("just.persons", "PROFILE,$id", """{"id":"PROFILE,$id","deleted":true""")
        sendProfile(id, tenant, "Dan", "Kafka")
        eventually { assertEquals("Dan", profiles.findById(id).get().firstName) }
        assertFalse(profiles.findById(id).get().deleted)
        assertEquals(listOf(id), memberIds(group))
    }

    @Test
    fun `profile attributes are replaced per profile, cleared by a tombstone and kept past an unreadable record`() {
        val id = newProfile()
        val other = newProfile()
        fun stored(profile: Long) = attributes.findAllByProfileIdIn(listOf(profile)).map { it.name to it.value }.toSet()
        val topic = "just.persons.profileAttributes"
        // Each attribute name maps to a list, and every value becomes its own stored name-value
        // pair.
        send(topic, "$id", """{"room":["A1"],"phone":["1","2"]}""")
        eventually { assertEquals(setOf("room" to "A1", "phone" to "1", "phone" to "2"), stored(id)) }

        // A new record replaces the whole set for the profile: phone disappears although it is not
        // mentioned.
        send(topic, "$id", """{"room":["B2"]}""")
        eventually { assertEquals(setOf("room" to "B2"), stored(id)) }

        // Truncated JSON. The record for other, sent after it, is applied, while id keeps B2, so
        // the broken record was skipped without blocking.
        send(topic, "$id", """{"room":""")
        send(topic, "$other", """{"room":["C3"]}""")
        eventually { assertEquals(setOf("room" to "C3"), stored(other)) }
        assertEquals(setOf("room" to "B2"), stored(id))

        // A tombstone clears every attribute of the profile.
        send(topic, "$id", null)
        eventually { assertEquals(emptySet<Pair<String, String>>(), stored(id)) }
    }
}
