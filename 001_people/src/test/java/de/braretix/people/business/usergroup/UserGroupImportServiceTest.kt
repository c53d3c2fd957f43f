/*
 * Tests the import topics. Group records keyed by group UUID create, rename and delete groups, and
 * membership records keyed "profile@group" add and remove members. Each change is republished on
 * the people and permission topics. The fields hold a fresh tenant, group and profile per test, as
 * JUnit creates a new instance for each test method.
 */
package de.braretix.people.business.usergroup

import de.braretix.people.PeopleTestBase
import de.braretix.people.business.usergroup.model.UserGroupImportModel
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.UserGroupRoleRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID
import kotlin.random.Random

class UserGroupImportServiceTest : PeopleTestBase() {
    @Autowired lateinit var groups: UserGroupRepository
    @Autowired lateinit var members: UserGroupMemberRepository
    @Autowired lateinit var roles: UserGroupRoleRepository

    private val groupTopic = "just.people.import.userGroup"
    private val memberTopic = "just.people.import.userGroupMembers"
    private val tenant = UUID.randomUUID()
    private val group = UUID.randomUUID()
    private val profile = Random.nextLong(1_000_000_000, 9_000_000_000)

    /**
     * The value carries name and tenantId. The last test shows that a group record without a
     * tenant is dropped.
     */
    private fun importGroup(name: String) = send(groupTopic, "$group", """{"name":"$name","tenantId":"$tenant","importMethod":"LDAP"}""")
    private fun memberIds() = members.findByUserGroupId(group).map { it.profileId }
    /**
     * Null while the group does not exist.
     */
    private fun name() = groups.findById(group).map { it.name }.orElse(null)

    /**
     * Runs before each test, so no import record is sent before both listeners hold their
     * partitions.
     */
    @BeforeEach
    fun listening() {
        awaitListener("userGroupImportConsumer")
        awaitListener("userGroupMemberImportConsumer")
    }

    @Test
    fun `imported groups are created, renamed and deleted, and their memberships added and removed`() {
        importGroup("Imported $group")
        eventually { assertEquals("Imported $group", name()) }
        assertTrue(groups.findById(group).get().imported)
        // The republished group names its tenant as "TENANT,<uuid>", while the import carried a
        // bare UUID.
        awaitRecord("just.people.userGroup") { k, v -> k == "USER_GROUP,$group" && v!!.contains("\"tenantId\":\"TENANT,$tenant\"") }
        // The permission items record for the group must mention IMPORTED.
        awaitRecord("just.permission.items") { k, v -> k == "USER_GROUP,$group" && v!!.contains("IMPORTED") }

        importGroup("Renamed $group")
        eventually { assertEquals("Renamed $group", name()) }

        // An empty object is enough as membership value: the key alone names profile and group.
        send(memberTopic, "$profile@$group", "{}")
        eventually { assertEquals(listOf(profile), memberIds()) }
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "USER_GROUP,$group@PROFILE,$profile" && v == "true" }
        // Role assignments use "group <= profile" as key.
        awaitRecord("just.permission.roleAssignments") { k, v -> k == "USER_GROUP,$group <= PROFILE,$profile" && v == "true" }

        // A tombstone removes the membership, which is then published as "false".
        send(memberTopic, "$profile@$group", null)
        eventually { assertEquals(emptyList<Long>(), memberIds()) }
        awaitRecord("just.people.userGroupMembers") { k, v -> k == "USER_GROUP,$group@PROFILE,$profile" && v == "false" }

        // A group tombstone deletes the group and leads to a tombstone on just.people.userGroup.
        send(groupTopic, "$group", null)
        eventually { assertFalse(groups.existsById(group)) }
        awaitRecord("just.people.userGroup") { k, v -> k == "USER_GROUP,$group" && v == null }
    }

    @Test
    fun `a membership of an unknown group makes an unpublished placeholder, which the group record completes`() {
        // No group record exists yet for this test's group.
        send(memberTopic, "$profile@$group", "{}")
        eventually { assertEquals(listOf(profile), memberIds()) }
        val placeholder = groups.findById(group).get()
        assertEquals(UserGroupImportModel.NOT_YET_IMPORTED, placeholder.name)
        assertEquals(UserGroupImportModel.NOT_YET_IMPORTED_TENANT_ID.id, placeholder.tenantId)
        // The placeholder has the NOT_YET_IMPORTED name and tenant and no roles.
        assertEquals(emptyList<Any>(), roles.findAllByUserGroupIdIn(listOf(group)))

        importGroup("Late $group")
        eventually {
            assertEquals("Late $group", name())
            assertEquals(listOf("USER_GROUP,$group"), roles.findAllByUserGroupIdIn(listOf(group)).map { it.role })
        }
        // The group record replaces the placeholder tenant and name and keeps the membership.
        assertEquals(tenant, groups.findById(group).get().tenantId)
        assertEquals(listOf(profile), memberIds())
        awaitRecord("just.people.userGroup") { k, v -> k == "USER_GROUP,$group" && v!!.contains("Late $group") }
    }

    @Test
    fun `unreadable group and membership records are dropped, not taken for deletes`() {
        importGroup("Kept $group")
        send(memberTopic, "$profile@$group", "{}")
        eventually { assertEquals(listOf(profile), memberIds()) }

        // Broken JSON, a group without tenant, broken membership JSON and a membership key without
        // "@". None of these may act as a delete.
        send(groupTopic, "$group", "{broken")
        send(groupTopic, "$group", """{"name":"no tenant"}""")
        send(memberTopic, "$profile@$group", "{broken")
        send(memberTopic, "no-at-sign", "{}")
        // Valid records sent after the bad ones must still apply, so the bad ones neither block
        // consumption nor remove profile.
        val next = profile + 1
        send(memberTopic, "$next@$group", "{}")
        importGroup("Still $group")
        eventually {
            assertEquals("Still $group", name())
            assertEquals(setOf(profile, next), memberIds().toSet())
        }
    }
}
