/*
 * Exercises the configuration endpoints through HTTP calls with tokens for seed profiles. It
 * covers the caller's config flags, the create, list, fill and delete cycle of a tenant's external
 * links, and the SCIM settings. Links are checked against the attribute configuration, so
 * sendAttributeConfig must run before a link using {department} is posted. Following a link into
 * search results also needs the tenant's all-users group and an indexed profile with attributes.
 * The SCIM test works on shared tenant 2 and restores the original value in finally.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class ConfigControllerTest : PeopleTestBase() {
    @Test
    fun `config shows the caller's profile and what the tenant lets it do`() {
        val response = call("GET", "/api/config", token(1))
        assertEquals(200, response.statusCode())
        val config = json(response)
        assertEquals("PROFILE,1", config["currentUser"].asString())
        assertEquals(true, config["isMayCreateUserGroups"].asBoolean())
        assertEquals(true, config["isMayManageTenant"].asBoolean())
        // The same request as profile 2 must give false, so isMayManageTenant depends on the
        // caller and not only on the tenant.
        assertEquals(false, json(call("GET", "/api/config", token(2)))["isMayManageTenant"].asBoolean())
    }

    @Test
    fun `config without a token is refused`() {
        assertEquals(403, call("GET", "/api/config").statusCode())
    }

    /** Tenant 2 of the seed: profile 4 manages it, profile 5 only reads it. */
    @Test
    fun `external links are listed by the tenant's users, changed by its manager and filled in search results`() {
        val tenant = UUID.fromString("22222222-2222-2222-2222-222222222222")
        val manager = token(4, tenant)
        val user = token(5, tenant)
        sendAttributeConfig()
        val created = call("POST", "/api/config/link", manager, mapOf("uri" to "https://links.example/?d={department}", "description" to "<b>Dept"))
        assertEquals(200, created.statusCode())
        // The new id comes back as a JSON string, so the quotes are trimmed before the
        // EXTERNAL_LINK prefix is checked.
        val link = created.body().trim('"')
        assertTrue(link.startsWith("EXTERNAL_LINK,"))
        val listed = json(call("GET", "/api/config/links", user)).first { it["id"].asString() == link }
        assertEquals("https://links.example/?d={department}", listed["placeholderUri"].asString())
        assertEquals("\\u003Cb\\u003EDept", listed["description"].asString())
        assertTrue(json(call("GET", "/api/config", user))["isExternalLinksConfigured"].asBoolean())

        // a profile's single-valued attribute fills the placeholder
        call("GET", "/internal/$tenant/allUsersGroup")
        val id = randomId()
        val name = word()
        sendProfile(id, tenant, name, word())
        send("just.persons.profileAttributes", "PROFILE,$id", """{"department":["Ops"]}""")
        // Indexing runs after the sends, hence the longer wait. The first hit's link must show
        // {department} replaced by Ops, e.g. ?d=Ops, with the same escaped description as in the
        // list.
        eventually(60) {
            val links = json(call("GET", "/api/profiles?query=$name", manager))["rows"].path(0).path("profile").path("externalLinks")
            assertTrue(links.any { it["uri"].asString() == "https://links.example/?d=Ops" && it["description"].asString() == listed["description"].asString() })
        }

        assertEquals(403, call("POST", "/api/config/link", user, mapOf("uri" to "https://x.example", "description" to "d")).statusCode())
        assertEquals(403, call("DELETE", "/api/config/links", user, listOf(link)).statusCode())
        // Refused URIs: a placeholder naming no configured attribute, an unbalanced closing brace,
        // and a blank string.
        for (uri in listOf("https://x.example/{noSuchAttribute}", "https://x.example/{department}}", " ")) {
            assertEquals(400, call("POST", "/api/config/link", manager, mapOf("uri" to uri, "description" to "d")).statusCode())
        }
        assertEquals(400, call("POST", "/api/config/link", manager, "{\"uri\":").statusCode())
        // An id not in the EXTERNAL_LINK,<id> form is a 400 and deletes nothing.
        assertEquals(400, call("DELETE", "/api/config/links", manager, listOf("no id")).statusCode())

        assertEquals(200, call("DELETE", "/api/config/links", manager, listOf(link)).statusCode())
        assertFalse(json(call("GET", "/api/config/links", user)).any { it["id"].asString() == link })
    }

    @Test
    fun `SCIM settings are read and changed by the tenant's manager only`() {
        val tenant = UUID.fromString("22222222-2222-2222-2222-222222222222")
        val manager = token(4, tenant)
        val before = json(call("GET", "/api/scim/settings", manager))["overrideJustGroups"].asBoolean()
        // The setting is flipped from whatever it was, so the test passes from either starting
        // state.
        try {
            assertEquals("""{"overrideJustGroups":${!before}}""", call("PUT", "/api/scim/settings", manager, mapOf("overrideJustGroups" to !before)).body())
            // a missing value leaves the setting as it is
            assertEquals("""{"overrideJustGroups":${!before}}""", call("PUT", "/api/scim/settings", manager, "{}").body())
            assertEquals(!before, json(call("GET", "/api/scim/settings", manager))["overrideJustGroups"].asBoolean())
        } finally {
            call("PUT", "/api/scim/settings", manager, mapOf("overrideJustGroups" to before))
        }
        // Profile 5 only reads tenant 2, so both reading and changing the settings are refused.
        assertEquals(403, call("GET", "/api/scim/settings", token(5, tenant)).statusCode())
        assertEquals(403, call("PUT", "/api/scim/settings", token(5, tenant), mapOf("overrideJustGroups" to true)).statusCode())
    }
}
