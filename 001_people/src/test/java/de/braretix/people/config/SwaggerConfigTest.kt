/*
 * Reads the OpenAPI document without a token and checks its title, its oauth2 scheme, that
 * /api/config is listed while no path starts with /internal, and that the GET on /api/config
 * declares no parameters, so no authorization-context argument shows up.
 */
package de.braretix.people.config

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SwaggerConfigTest : PeopleTestBase() {
    @Test
    fun `the API documentation lists the public operations without the internal ones or the authorization context`() {
        val response = call("GET", "/v3/api-docs")
        assertEquals(200, response.statusCode())
        val docs = json(response)
        assertEquals("Just People - Public REST API", docs["info"]["title"].asString())
        assertTrue(docs["components"]["securitySchemes"].has("oauth2"))
        val paths = docs["paths"].propertyNames()
        assertTrue("/api/config" in paths)
        assertFalse(paths.any { it.startsWith("/internal") })
        assertFalse(docs["paths"]["/api/config"]["get"].has("parameters"))
    }
}
