/*
 * Exercises the attribute configuration topic. Only the record keyed DEFAULT takes effect, and
 * each DEFAULT value adds or removes an attribute across the search config endpoint, search
 * filters and link templates. The test puts back the configuration it found, so later tests see it
 * unchanged.
 */
package de.braretix.people.business.profile

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import tools.jackson.databind.node.ArrayNode
import java.util.UUID

class ProfileAttributeConfigServiceTest : PeopleTestBase() {
    private val topic = "just.persons.profileAttributesConfig"

    @Test
    fun `the DEFAULT record replaces the attribute configuration of search config, search and the link parser`() {
        // The configuration in force: the last DEFAULT record (reading until the timeout, nothing matches).
        var previous = "[]"
        // The predicate never matches, so the read always times out after five seconds.
        // runCatching swallows that AssertionError, leaving previous as the last DEFAULT value
        // seen, or "[]" on an empty topic.
        runCatching { awaitRecord(topic, 5) { k, v -> if (k == "DEFAULT" && v != null) previous = v; false } }
        // A random suffix means an attribute left over from an earlier run cannot match.
        val attr = "lane3attr" + UUID.randomUUID().toString().take(8)
        val config = (JSON.readTree(previous) as ArrayNode).add(JSON.readTree(
            """{"name":"$attr","type":"TEXT","visibleOnBadge":false,"searchable":true,"facetable":true,"clickable":false,"phoneNumber":false}"""))
        val admin = token(1)
        fun fieldId() = json(call("GET", "/api/profiles/searchConfig", admin)).find { it["name"].asString() == attr }?.get("searchFieldId")?.asString()
        fun link() = call("POST", "/api/config/link", admin, mapOf("uri" to "https://example.org/{$attr}", "description" to attr))

        // Sent before DEFAULT under another key. Its attribute must never appear, as the check
        // after the wait shows.
        send(topic, "OTHER", """[{"name":"x$attr","type":"TEXT","visibleOnBadge":false,"searchable":true,"facetable":false,"clickable":false,"phoneNumber":false}]""")
        send(topic, "DEFAULT", JSON.writeValueAsString(config))
        val fieldId = eventually { fieldId() ?: throw AssertionError("$attr not configured") }
        assertEquals(null, json(call("GET", "/api/profiles/searchConfig", admin)).find { it["name"].asString() == "x$attr" })
        // Filters by the new field's id. This is accepted while the attribute is configured.
        val search = mapOf("searchString" to "", "searchFilter" to listOf(mapOf("id" to fieldId, "values" to listOf("v"))))
        assertEquals(200, call("POST", "/api/profiles", admin, search).statusCode())
        val created = link()
        assertEquals(200, created.statusCode())
        call("DELETE", "/api/config/links", admin, listOf(JSON.readTree(created.body()).asString()))

        // Restores the configuration that was in force, which removes the attribute again.
        send(topic, "DEFAULT", previous)
        eventually { assertEquals(null, fieldId()) }
        // With the attribute gone, a filter on its old field id and a link template naming it are
        // both refused with 400.
        assertEquals(400, call("POST", "/api/profiles", admin, search).statusCode())
        assertEquals(400, link().statusCode())
    }
}
