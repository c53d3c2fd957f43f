/*
 * Tests the token-free SCIM group endpoints, where the tenant comes from the tenantId query
 * parameter and ids have the form USER_GROUP,<uuid>. Each create, replace and delete is checked
 * two ways. One is the published records: permission items, role assignments and membership flags.
 * The other is the public /api/usergroups API called with member tokens. alice and bob are random
 * profile ids in a fresh random tenant. The last test uses shared tenant 2 instead and resets its
 * SCIM setting in finally.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import de.braretix.people.controller.UserGroupControllerTest.Companion.TENANT2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class ScimUserGroupControllerTest : PeopleTestBase() {
    private val tenant = UUID.randomUUID()
    private val alice = randomId()
    private val bob = randomId()

    private fun scim(method: String, id: String?, body: Any?, tenantId: UUID = tenant) =
        call(method, "/internal/scim/groups${id?.let { "/$it" } ?: ""}?tenantId=$tenantId", body = body)
    private fun group(id: String, name: String, vararg members: Long) =
        mapOf("id" to id, "name" to name, "members" to members.map { "PROFILE,$it" })
    private fun newId() = "USER_GROUP,${UUID.randomUUID()}"

    @Test
    fun `a SCIM group is created, replaced and deleted within its tenant`() {
        val g = newId()
        val created = scim("POST", null, group(g, "x".repeat(300), alice))
        assertEquals(200, created.statusCode())
        // names are cut to 255 characters
        assertEquals(JSON.valueToTree<JsonNode>(mapOf("id" to g, "name" to "x".repeat(252) + "...", "members" to listOf("PROFILE,$alice"),
            "tenantId" to "TENANT,$tenant")), json(created))
        awaitRecord("just.permission.items") { k, v -> k == g && v?.contains("IMPORTED") == true }
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "READER@$g <= $g" && v == "true" }
        // Membership records are keyed <group>@PROFILE,<id>, with true for a member and false once
        // removed.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "$g@PROFILE,$alice" && v == "true" }
        // its members read it
        assertEquals(true, json(call("GET", "/api/usergroups/$g", token(alice, tenant)))["userGroup"]["imported"].asBoolean())
        // the same id again conflicts while the tenant does not let SCIM take over groups
        assertEquals(409, scim("POST", null, group(g, "y", alice)).statusCode())

        val replaced = json(scim("PUT", g, group(g, "scim-b", bob)))
        assertEquals("scim-b", replaced["name"].asString())
        assertEquals(listOf("PROFILE,$bob"), replaced["members"].values().map { it.asString() })
        // Replacing swaps the member list. alice gets a false membership record and loses read
        // access, while bob gains it.
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "$g@PROFILE,$alice" && v == "false" }
        assertEquals(403, call("GET", "/api/usergroups/$g", token(alice, tenant)).statusCode())
        assertEquals(200, call("GET", "/api/usergroups/$g", token(bob, tenant)).statusCode())

        // another tenant can neither replace nor delete it; an unknown id is not found
        val other = UUID.randomUUID()
        // A foreign tenant gets 403 on replace but 404 on delete. Replacing an id never created is
        // 404.
        assertEquals(403, scim("PUT", g, group(g, "z"), other).statusCode())
        assertEquals(404, scim("DELETE", g, null, other).statusCode())
        assertEquals(404, scim("PUT", newId(), group(g, "z")).statusCode())
        assertEquals(200, call("GET", "/api/usergroups/$g", token(bob, tenant)).statusCode())

        assertEquals(200, scim("DELETE", g, null).statusCode())
        assertEquals(404, call("GET", "/api/usergroups/$g", token(bob, tenant)).statusCode())
        // Deleting publishes null values for the group and its permission item, and false for
        // bob's membership. A second delete is 404.
        awaitRecord("just.people.userGroup") { k, v -> k == g && v == null }
        awaitRecord("just.permission.items") { k, v -> k == g && v == null }
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "$g@PROFILE,$bob" && v == "false" }
        assertEquals(404, scim("DELETE", g, null).statusCode())
    }

    @Test
    fun `concurrent creates of one new SCIM group, one creates it and the others conflict`() {
        // a race that a single try may miss
        repeat(10) {
            val g = newId()
            val statuses = ConcurrentLinkedQueue<Int>()
            (1..4).map { thread { statuses += scim("POST", null, group(g, word(), alice)).statusCode() } }.forEach { it.join() }
            // Sorted, the statuses must be exactly one 200 and three 409.
            assertEquals(listOf(200, 409, 409, 409), statuses.sorted())
        }
    }

    @Test
    fun `SCIM groups grant only READER, are deleted by the API only by superadmins, and may take over a group by name`() {
        val admin = token(4, TENANT2) // seed admin of tenant 2, no superadmin
        val g = newId()
        scim("POST", null, group(g, word()), TENANT2)
        val details = json(call("GET", "/api/usergroups/$g", admin))
        // The admin may manage and write the SCIM group, but READER is the only grantable role. So
        // the WRITER grant gives 400 and the delete gives 403.
        assertEquals(setOf("MANAGE", "WRITE"), details["allowedActions"].values().map { it.asString() }.toSet())
        assertEquals(listOf("READER"), details["allowedRoles"].values().map { it.asString() })
        assertEquals(400, call("PUT", "/api/usergroups/$g/permissions", admin, mapOf(g to "WRITER")).statusCode())
        assertEquals(403, call("DELETE", "/api/usergroups/$g", admin).statusCode())
        val g1 = newId()
        scim("POST", null, group(g1, word()), TENANT)
        // Profile 1 deletes a SCIM group through the API where the tenant-2 admin could not.
        assertEquals(200, call("DELETE", "/api/usergroups/$g1", token(1)).statusCode())

        call("GET", "/internal/$TENANT2/allUsersGroup")
        val name = word()
        val own = json(call("POST", "/api/usergroups", admin, mapOf("name" to name)))["userGroup"]["id"].asString()
        // With overrideJustGroups on, a SCIM create whose name matches an existing group returns
        // that group's id and members instead of the new id.
        assertEquals(200, call("PUT", "/api/scim/settings", admin, mapOf("overrideJustGroups" to true)).statusCode())
        try {
            val taken = json(scim("POST", null, group(newId(), name, 5), TENANT2))
            assertEquals(own, taken["id"].asString())
            assertEquals(listOf("PROFILE,5"), taken["members"].values().map { it.asString() })
            assertEquals(true, json(call("GET", "/api/usergroups/$own", admin))["userGroup"]["imported"].asBoolean())
        } finally {
            call("PUT", "/api/scim/settings", admin, mapOf("overrideJustGroups" to false))
        }
    }
}
