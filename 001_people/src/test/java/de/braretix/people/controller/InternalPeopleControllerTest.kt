/*
 * Drives the token-free /internal endpoints. These cover status and version, a tenant's all-users
 * group and the records it publishes, republishing and reindexing of groups, the membership
 * checksum, and the per-tenant feature switches. Most tests use a fresh random tenant so that runs
 * do not see each other's state. The checksum endpoint takes no tenant, so that test only compares
 * its value before and after one new membership.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** The /internal endpoints need no token; each test works on a fresh tenant. */
class InternalPeopleControllerTest : PeopleTestBase() {
    private fun internal(method: String, path: String) = call(method, "/internal/$path")
    /**
     * The group id comes back as a quoted JSON string, so the quotes are trimmed. A new random
     * tenant is used when none is given.
     */
    private fun allUsersGroup(tenant: UUID = UUID.randomUUID()) = internal("GET", "$tenant/allUsersGroup").body().trim('"')

    @Test
    fun `status and version answer`() {
        assertEquals(200, internal("POST", "status").statusCode())
        assertEquals("26.9.9-5290", internal("GET", "version").body())
    }

    @Test
    fun `the all-users group of a tenant is created once and published`() {
        val tenant = UUID.randomUUID()
        val g = allUsersGroup(tenant)
        // A second call returns the same id, so the group is not made twice.
        assertEquals(g, allUsersGroup(tenant))
        awaitRecord("just.people.userGroup") { k, v -> k == g && v?.contains("\"isAllTenantUsersGroup\":true") == true }
        awaitRecord("just.permission.items") { k, v -> k == g && v?.contains("ALL_TENANT_USERS") == true }
        // The role-assignment key pairs READER on the group with the group itself, with the value
        // true.
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "READER@$g <= $g" && v == "true" }
    }

    @Test
    fun `publishing and reindexing send every group again`() {
        val g = allUsersGroup()
        awaitRecord("just.people.search.index") { k, _ -> k == g }
        assertEquals(200, internal("POST", "publish/groups").statusCode())
        assertEquals(200, internal("POST", "reindex/groups").statusCode())
        for (topic in listOf("just.people.userGroup", "just.people.search.index")) {
            var seen = 0
            // The predicate turns true only on the second record with key g. So the send from
            // group creation and the one from the explicit publish or reindex must both arrive on
            // each topic.
            awaitRecord(topic, 60) { k, _ -> k == g && ++seen == 2 }
        }
    }

    @Test
    fun `the membership checksum follows the memberships`() {
        val before = internal("GET", "userGroupMembershipChecksum").body()
        // Before the change the body may be empty. After it, the body must be exactly 32 lowercase
        // hex digits.
        assertTrue(before.matches(Regex("([0-9a-f]{32})?")), before)
        // a new profile joins its tenant's all-users group
        sendProfile(randomId(), UUID.randomUUID(), word(), word())
        eventually {
            val after = internal("GET", "userGroupMembershipChecksum").body()
            assertNotEquals(before, after)
            assertTrue(after.matches(Regex("[0-9a-f]{32}")), after)
        }
    }

    @Test
    fun `birthday list, absence status and absence note are switched per tenant`() {
        val tenant = UUID.randomUUID()
        val features = listOf("birthdayList", "absence/status", "absence/note")
        fun enabled() = features.map { json(internal("GET", "$tenant/$it"))["enabled"].asBoolean() }
        assertEquals(listOf(false, false, false), enabled())
        // After enabling feature i, exactly features 0..i are on. E.g. after absence/status (i=1)
        // the list is true, true, false.
        features.forEachIndexed { i, feature ->
            assertEquals(200, internal("POST", "$tenant/$feature/enable").statusCode())
            assertEquals(features.indices.map { it <= i }, enabled())
        }
        // Disabling in the same order turns the features off from the front. After i=1, only
        // absence/note is still on.
        features.forEachIndexed { i, feature ->
            assertEquals(200, internal("POST", "$tenant/$feature/disable").statusCode())
            assertEquals(features.indices.map { it > i }, enabled())
        }
    }
}
