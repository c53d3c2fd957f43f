/*
 * Checks end to end that the permission configuration the program publishes at start-up reaches
 * the permission server, and that the server then applies its user group rules.
 */
package de.braretix.people.authorization.impl

import de.braretix.people.PeopleTestBase
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

class PeoplePermissionConfigPublisherImplTest : PeopleTestBase() {
    @Autowired lateinit var connector: PermissionRequestConnector

    @Test
    fun `the permission config published at start reaches the permission replacement, whose group rules follow it`() {
        // The expected record value is the resource file next to this test class, read as text.
        val config = javaClass.getResource("people-permission-config.json")!!.readText()
        // Waits for the USER_GROUP record to equal the file exactly, so any change to the file or
        // to what is published fails here.
        awaitRecord("just.permission.config") { k, v -> k == "USER_GROUP" && v == config }
        // The seed has no USER_GROUP rules: READER => READ comes from the published config.
        val group = json(call("GET", "/internal/${UUID.randomUUID()}/allUsersGroup")).asString()
        val read = Role.read(group)
        assertEquals(AuthorizationResult.OK, connector.hasRoles(setOf(read), setOf(Role.create(group)))[read])
    }
}
