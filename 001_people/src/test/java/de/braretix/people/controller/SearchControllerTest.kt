/*
 * Checks the combined search and the name search over one tenant set up once. It holds the
 * all-users group, profiles p and q sharing a random last name, and a group created by p. data()
 * waits until both profiles and then the group are found, so every test sees all four entries. All
 * searches run as q.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.UUID

/** One fresh tenant per run: its all-users group, profiles p and q, and a group p created. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchControllerTest : PeopleTestBase() {
    private val tenant = UUID.randomUUID()
    private val p = randomId()
    private val q = randomId()
    private val last = word()
    private val groupName = word()
    private lateinit var allUsers: String
    private lateinit var group: String

    private fun search(path: String) = json(call("GET", path, token(q, tenant)))

    @BeforeAll
    fun data() {
        allUsers = call("GET", "/internal/$tenant/allUsersGroup").body().trim('"')
        sendProfile(p, tenant, word(), last)
        sendProfile(q, tenant, word(), last)
        // Profiles are found only after indexing, hence the longer wait. The group is created only
        // after both profiles are found.
        eventually(60) { assertEquals(2, search("/api/search/names?query=$last")["totalCount"].asInt()) }
        group = json(call("POST", "/api/usergroups", token(p, tenant), mapOf("name" to groupName)))["userGroup"]["id"].asString()
        eventually { assertEquals(listOf(group), ids(search("/api/search/names?query=$groupName")["rows"])) }
    }

    @Test
    fun `search finds the tenant's profiles and groups`() {
        val all = search("/api/search?query=&offset=0&limit=10")
        // An empty query returns all four entries, of two types.
        assertEquals(setOf(allUsers, "PROFILE,$p", "PROFILE,$q", group), ids(all["rows"]).toSet())
        assertEquals(setOf("PROFILE", "USER_GROUP"), all["rows"].values().map { it["type"].asString() }.toSet())
        // offset=1 and limit=2 give two rows, while totalCount still counts all four.
        val page = search("/api/search?offset=1&limit=2")
        assertEquals(4, page["totalCount"].asInt())
        assertEquals(2, page["rows"].size())
        assertEquals(listOf(group), ids(search("/api/search?query=$groupName&offset=0&limit=10")["rows"]))
        assertEquals(setOf("PROFILE,$p", "PROFILE,$q"), ids(search("/api/search?query=$last&offset=0&limit=10")["rows"]).toSet())
        // another tenant's caller finds none of it
        assertEquals(0, json(call("GET", "/api/search?query=$last&offset=0&limit=10", token(1)))["totalCount"].asInt())
        assertEquals(403, call("GET", "/api/search?query=$last&offset=0&limit=10").statusCode())
    }

    @Test
    fun `name search filters by type and leaves out the all-users group`() {
        // Without a query, the name search finds the two profiles and p's group but not the
        // all-users group.
        assertEquals(setOf("PROFILE,$p", "PROFILE,$q", group), ids(search("/api/search/names")["rows"]).toSet())
        assertEquals(setOf("PROFILE,$p", "PROFILE,$q"), ids(search("/api/search/names?type=PROFILE")["rows"]).toSet())
        // Both types given together still let the group name find only the group.
        assertEquals(listOf(group), ids(search("/api/search/names?type=USER_GROUP&type=PROFILE&query=$groupName")["rows"]))
        // Restricted to USER_GROUP, the profiles' last name finds nothing.
        assertEquals(0, search("/api/search/names?type=USER_GROUP&query=$last")["totalCount"].asInt())
        // limit caps the rows returned.
        assertEquals(1, search("/api/search/names?limit=1")["rows"].size())
        assertEquals(0, json(call("GET", "/api/search/names?query=$last", token(1)))["totalCount"].asInt())
    }
}
