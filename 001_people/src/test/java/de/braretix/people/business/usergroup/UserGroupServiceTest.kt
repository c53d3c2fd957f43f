/*
 * Checks a tenant's user-group lifecycle as driven by the tenants topic. A tenant record yields
 * exactly one all-users group, which is published on the user-group topic. A group imported for
 * that tenant is sent only after the import consumer has been awaited. A null value for the tenant
 * key then removes both groups from the repository, and the removal of the imported group is
 * published as a null record.
 */
package de.braretix.people.business.usergroup

import de.braretix.people.PeopleTestBase
import de.braretix.people.persistence.UserGroupRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

class UserGroupServiceTest : PeopleTestBase() {
    @Autowired lateinit var groups: UserGroupRepository

    @Test
    fun `a tenant record creates the tenant's all-users group, a tombstone deletes all groups of the tenant`() {
        val tenant = UUID.randomUUID()
        val imported = UUID.randomUUID()
        send("just.tenants", "$tenant", "{}")
        // Exactly one all-users group must exist for the tenant. Its id is kept for the
        // USER_GROUP,<id> record key and for the deletion checks below.
        val allUsers = eventually { groups.findByAllTenantUsersIsTrueAndTenantId(tenant).let { assertEquals(1, it.size); it[0].id } }
        awaitRecord("just.people.userGroup") { k, v -> k == "USER_GROUP,$allUsers" && v!!.contains("\"isAllTenantUsersGroup\":true") }
        awaitListener("userGroupImportConsumer")
        send("just.people.import.userGroup", "$imported", """{"name":"Of $tenant","tenantId":"$tenant"}""")
        eventually { assertTrue(groups.existsById(imported)) }

        // An unreadable key is dropped; were it taken for a tenant delete, it would hold up the topic.
        send("just.tenants", "not-a-tenant", null)
        send("just.tenants", "$tenant", null)
        eventually {
            assertFalse(groups.existsById(allUsers))
            assertFalse(groups.existsById(imported))
        }
        awaitRecord("just.people.userGroup") { k, v -> k == "USER_GROUP,$imported" && v == null }
    }
}
