package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConfigControllerTest : PeopleTestBase() {
    @Test
    fun `config shows the caller's profile and what the tenant lets it do`() {
        val response = call("GET", "/api/config", token(1))
        assertEquals(200, response.statusCode())
        val config = json(response)
        assertEquals("PROFILE,1", config["currentUser"].asString())
        assertEquals(true, config["isMayCreateUserGroups"].asBoolean())
    }

    @Test
    fun `config without a token is refused`() {
        assertEquals(403, call("GET", "/api/config").statusCode())
    }
}
