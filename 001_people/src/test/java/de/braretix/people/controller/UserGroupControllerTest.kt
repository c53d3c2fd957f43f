/*
 * Drives the user group REST API end to end against one fresh tenant and checks both the HTTP
 * answers and the records each change publishes. The @BeforeAll step fetches the tenant's
 * all-users group, sends three profiles and waits until each of them reports that group, so every
 * test may assume all three are members. Small helpers build the request paths, tokens and bodies.
 * The owner creates the groups, while bob and eve are the callers whose rights are checked. The
 * per-class lifecycle lets every test share the instance fields and the lateinit allUsers.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode
import java.util.UUID

/** One fresh tenant per run with three profiles, members of its all-users group; [owner] creates the groups. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserGroupControllerTest : PeopleTestBase() {
    private val tenant = UUID.randomUUID()
    private val owner = randomId()
    private val bob = randomId()
    private val eve = randomId()
    /**
     * Each profile gets its own random first name, so a name search can find exactly one member.
     */
    private val names = listOf(owner, bob, eve).associateWith { word() }
    /**
     * One last name is shared by all three, so a tenant-wide member query on it returns every
     * profile.
     */
    private val last = word()
    private lateinit var allUsers: String

    /**
     * This is the PROFILE,id form in which profiles appear as member ids, role holders and record
     * keys.
     */
    private fun p(id: Long) = "PROFILE,$id"
    private fun req(method: String, path: String, caller: Long, body: Any? = null) =
        call(method, "/api/usergroups$path", token(caller, tenant), body)
    /**
     * Reads the string values of a JSON array or object as a set, so comparisons ignore order.
     */
    private fun texts(node: JsonNode) = node.values().map { it.asString() }.toSet()
    private fun members(add: List<Long> = listOf(), remove: List<Long> = listOf()) =
        mapOf("add" to add.map(::p), "remove" to remove.map(::p))
    /**
     * A body turns the request into a POST search, and without one it is a GET listing. It is
     * always sent as owner.
     */
    private fun memberIds(path: String, body: Any? = null) =
        ids(json(req(if (body == null) "GET" else "POST", path, owner, body))["rows"]).toSet()
    private fun create(name: String = word()) = json(req("POST", "", owner, mapOf("name" to name)))["userGroup"]["id"].asString()

    @BeforeAll
    fun data() {
        // The endpoint answers with a JSON string, so the surrounding quotes are trimmed to get
        // the bare id.
        allUsers = call("GET", "/internal/$tenant/allUsersGroup").body().trim('"')
        names.forEach { (id, name) -> sendProfile(id, tenant, name, last) }
        // Each profile's own view of /allUsers must name the group before any test runs, which
        // shows that its membership has been processed.
        eventually(60) { names.keys.forEach { assertTrue(req("GET", "/allUsers", it).body().contains(allUsers)) } }
    }

    @Test
    fun `a member of the tenant creates, reads, lists, renames and deletes a group, and each step is published`() {
        val name = word()
        val started = System.nanoTime()
        val created = json(req("POST", "", owner, mapOf("name" to name)))
        // creation waits until the permission replacement has the group: that must be quick
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
        val g = created["userGroup"]["id"].asString()
        assertEquals(name, created["userGroup"]["name"].asString())
        assertEquals(setOf("MANAGE", "DELETE", "WRITE"), texts(created["allowedActions"]))
        assertEquals(setOf("READER", "WRITER", "MANAGER"), texts(created["allowedRoles"]))
        awaitRecord("just.people.userGroup") { k, v -> k == g && v?.contains("\"name\":\"$name\"") == true }
        awaitRecord("just.permission.items") { k, v -> k == g && v?.contains("TENANT,$tenant") == true }
        // Role assignment keys read ROLE@group <= holder, and the creator becomes MANAGER of the
        // new group.
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "MANAGER@$g <= ${p(owner)}" && v == "true" }
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "READER@$g <= $allUsers" && v == "true" }
        // Only the key is checked, so any indexed entry for the group will do.
        awaitRecord("just.people.search.index") { k, _ -> k == g }

        // the all-users group reads it, so every member of the tenant sees and finds it, without rights on it
        val seen = json(req("GET", "/$g", bob))
        assertEquals(name, seen["userGroup"]["name"].asString())
        // Reading through the all-users group grants no actions, so bob sees an empty set.
        assertEquals(setOf<String>(), texts(seen["allowedActions"]))
        // The search index is updated asynchronously, so the query is retried until it finds
        // exactly this group.
        eventually { assertEquals(listOf(g), ids(json(req("GET", "?query=$name&offset=0&limit=10", bob))["rows"])) }

        val renamed = word()
        assertEquals(200, req("PUT", "/$g", owner, mapOf("name" to renamed)).statusCode())
        assertEquals(renamed, json(req("GET", "/$g", owner))["userGroup"]["name"].asString())
        awaitRecord("just.people.userGroup") { k, v -> k == g && v?.contains(renamed) == true }

        assertEquals(200, req("DELETE", "/$g", owner).statusCode())
        assertEquals(404, req("GET", "/$g", owner).statusCode())
        // A deleted group leaves a null value under its key on both topics.
        awaitRecord("just.people.userGroup") { k, v -> k == g && v == null }
        awaitRecord("just.permission.items") { k, v -> k == g && v == null }
        // Once the index drops the group, a search for its last name counts zero hits.
        eventually { assertEquals(0, json(req("GET", "?query=$renamed&offset=0&limit=10", owner))["totalCount"].asInt()) }
    }

    @Test
    fun `callers without the right, unknown groups, other tenants and bad names are refused`() {
        val g = create()
        assertEquals(403, req("PUT", "/$g", bob, mapOf("name" to "x")).statusCode())
        assertEquals(403, req("DELETE", "/$g", bob).statusCode())
        assertEquals(403, req("PUT", "/$g/members", bob, members(add = listOf(eve))).statusCode())
        assertEquals(403, req("PUT", "/$g/permissions", bob, mapOf<String, String>()).statusCode())
        // A caller of another tenant and a call with no token at all are both refused.
        assertEquals(403, call("GET", "/api/usergroups/$g", token(4, TENANT2)).statusCode())
        assertEquals(403, call("GET", "/api/usergroups/$g").statusCode())
        // an unknown group is not found when read; a change fails the permission check first
        val unknown = "USER_GROUP,${UUID.randomUUID()}"
        assertEquals(404, req("GET", "/$unknown", owner).statusCode())
        assertEquals(403, req("PUT", "/$unknown", owner, mapOf("name" to "x")).statusCode())
        assertEquals(403, req("DELETE", "/$unknown", owner).statusCode())
        // names are at most 250 characters; a body that is no JSON is a bad request
        assertEquals(400, req("POST", "", owner, mapOf("name" to "x".repeat(251))).statusCode())
        assertEquals(400, req("PUT", "/$g", owner, mapOf("name" to "x".repeat(251))).statusCode())
        assertEquals(400, req("POST", "", owner, "{").statusCode())
        // the all-users group keeps its name, even against a manager of the tenant (seed admin 1)
        val seedAllUsers = call("GET", "/internal/$TENANT/allUsersGroup").body().trim('"')
        assertEquals(403, call("PUT", "/api/usergroups/$seedAllUsers", token(1), mapOf("name" to "x")).statusCode())
    }

    @Test
    fun `the all-users group is shown to its members only`() {
        // bob is a member, so he gets the group itself with its all-tenant flag set.
        val group = json(req("GET", "/allUsers?mayInteract=true", bob))
        assertEquals(allUsers, group["id"].asString())
        assertTrue(group["allTenantUsers"].asBoolean())
        // The caller is a profile id that belongs to no tenant member, and the answer is still
        // 200, only with an empty body.
        val stranger = req("GET", "/allUsers", randomId())
        assertEquals(200, stranger.statusCode())
        assertEquals("", stranger.body())
    }

    @Test
    fun `members are added, removed and published, and searched within the group or the tenant`() {
        val g = create()
        assertEquals(200, req("PUT", "/$g/members", owner, members(add = listOf(bob, eve))).statusCode())
        // Membership is published under group@profile with the value true, and also as a role
        // assignment keyed group <= profile.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "$g@${p(bob)}" && v == "true" }
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "$g <= ${p(eve)}" && v == "true" }
        eventually { assertEquals(setOf(p(bob), p(eve)), memberIds("/$g/members?offset=0&limit=10")) }
        // The search body narrows the group's members to the one whose first name matches.
        assertEquals(setOf(p(eve)), memberIds("/$g/members", mapOf("searchString" to names[eve])))
        eventually {
            // Without a group in the path the search covers the whole tenant, so owner is found
            // although not a member of g.
            assertEquals(setOf(p(owner), p(bob), p(eve)), memberIds("/members?query=$last&offset=0&limit=10"))
            assertEquals(setOf(p(owner)), memberIds("/members", mapOf("searchString" to names[owner])))
        }

        assertEquals(200, req("PUT", "/$g/members", owner, members(remove = listOf(eve))).statusCode())
        // Removal is published as false under the same key rather than as a deleted record.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "$g@${p(eve)}" && v == "false" }
        eventually { assertEquals(setOf(p(bob)), memberIds("/$g/members?offset=0&limit=10")) }
        // a profile of another tenant can't be added
        assertEquals(403, req("PUT", "/$g/members", owner, members(add = listOf(4))).statusCode())
    }

    @Test
    fun `the permissions of a group show more than ten profiles`() {
        // This tenant has twelve profiles of its own, and the first of them acts as caller and
        // manager.
        val t = UUID.randomUUID()
        val many = List(12) { randomId() }
        call("GET", "/internal/$t/allUsersGroup")
        many.forEach { sendProfile(it, t, word(), last) }
        fun req(method: String, path: String, body: Any? = null) = call(method, "/api/usergroups$path", token(many[0], t), body)
        // The creation is retried until it answers with a group id, since the profiles reach the
        // service asynchronously.
        val g = eventually(60) { json(req("POST", "", mapOf("name" to word())))["userGroup"]["id"].asString() }
        // This gives twelve READER entries, then the first profile's entry is replaced by MANAGER
        // because the right side of + wins, so there are still twelve keys.
        val roles = many.associate { p(it) to "READER" } + (p(many[0]) to "MANAGER")
        eventually(60) {
            val put = req("PUT", "/$g/permissions", roles)
            assertEquals(200, put.statusCode())
            // The profiles object must describe all twelve role holders, not only the first ten.
            assertEquals(roles.keys, json(put)["profiles"].propertyNames().toSet())
        }
    }

    @Test
    fun `permissions are read and replaced, and the permission replacement honours them`() {
        val g = create()
        req("PUT", "/$g/members", owner, members(add = listOf(eve)))
        // bob may read the permissions through the all-users group's READER role.
        val initial = json(req("GET", "/$g/permissions", bob))
        assertEquals(JSON.valueToTree<JsonNode>(mapOf(p(owner) to "MANAGER", allUsers to "READER")), initial["permissions"])
        assertTrue(initial["groups"][allUsers]["allTenantUsers"].asBoolean())

        // bob becomes a manager, and only the group's members may read it
        val roles = mapOf(p(owner) to "MANAGER", p(bob) to "MANAGER", g to "READER")
        val put = req("PUT", "/$g/permissions", owner, roles)
        assertEquals(200, put.statusCode())
        assertEquals(JSON.valueToTree<JsonNode>(roles), json(put)["permissions"])
        assertEquals(names[bob], json(put)["profiles"][p(bob)]["firstName"].asString())
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "MANAGER@$g <= ${p(bob)}" && v == "true" }
        // A null value shows that the all-users READER assignment is removed.
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "READER@$g <= $allUsers" && v == null }
        assertEquals(200, req("PUT", "/$g", bob, mapOf("name" to word())).statusCode())
        // eve can read only as a member of g, so after bob removes her she is refused.
        assertEquals(200, req("GET", "/$g", eve).statusCode())
        assertEquals(200, req("PUT", "/$g/members", bob, members(remove = listOf(eve))).statusCode())
        assertEquals(403, req("GET", "/$g", eve).statusCode())

        // refused: a role of another tenant, an unknown role name, a caller without MANAGE
        assertEquals(403, req("PUT", "/$g/permissions", owner, mapOf("TENANT,$TENANT2" to "READER")).statusCode())
        assertEquals(403, req("PUT", "/$g/permissions", owner, mapOf(p(4) to "READER")).statusCode())
        // An unknown role name is a bad request rather than a permission refusal.
        assertEquals(400, req("PUT", "/$g/permissions", owner, mapOf(p(eve) to "OWNER")).statusCode())
        assertEquals(403, req("PUT", "/$g/permissions", eve, mapOf(p(eve) to "MANAGER")).statusCode())
    }

    companion object {
        /**
         * A second fixed tenant, used wherever a caller or role must belong to another tenant.
         */
        val TENANT2: UUID = UUID.fromString("22222222-2222-2222-2222-222222222222")
    }
}
