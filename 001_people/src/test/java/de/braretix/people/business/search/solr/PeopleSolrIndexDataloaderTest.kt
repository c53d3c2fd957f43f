/*
 * Tests the path from profile and user group records into the central Solr core. Documents carry
 * title, tenant, app, type and the roles allowed to see them. Deleted entities leave the core, and
 * a reindex of a type rewrites every non-deleted id. A refreshed setting can switch central
 * indexing off while the people core still gets the profile. Solr is queried over plain HTTP with
 * JSON.
 */
package de.braretix.people.business.search.solr

import de.braretix.people.PeopleTestBase
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.scope.refresh.RefreshScope
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.MapPropertySource
import org.springframework.transaction.support.TransactionOperations
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

/** The central search index: the program's loader behind the index queue of the search.shared replacement. */
class PeopleSolrIndexDataloaderTest : PeopleTestBase() {
    @Autowired lateinit var loader: PeopleSolrIndexDataloader

    @Autowired lateinit var env: ConfigurableEnvironment
    @Autowired lateinit var refreshScope: RefreshScope
    @Autowired lateinit var transactions: TransactionOperations

    @Value("\${just.search.central.url:http://127.0.0.1:8983/solr/central}")
    lateinit var central: String

    @Value("\${SOLR.writePeopleUrl}")
    lateinit var people: String

    /**
     * Unlike sendProfile, this uses the bare numeric id as key and id, and a plain tenant UUID, or
     * JSON null when tenant is null.
     */
    private fun person(id: Long, tenant: UUID?, deleted: Boolean = false) = send(
        "just.persons", "$id", """{"id":$id,"tenantId":${tenant?.let { "\"$it\"" }},"firstName":"Pia","lastName":"Central","blocked":false,
            "active":true,"deleted":$deleted,"modifiedAt":"2026-01-01T00:00:00Z"}"""
    )

    /**
     * Sends GET without a body and POST with one. The response body is always parsed as JSON.
     */
    private fun solr(url: String, body: String? = null): JsonNode = JSON.readTree(
        HTTP.send(
            HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(if (body == null) "GET" else "POST", body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .build(),
            HttpResponse.BodyHandlers.ofString()
        ).body()
    )

    /**
     * The id is quoted and URL-encoded into the query. Returns null when the core has no such
     * document.
     */
    private fun doc(id: String, core: String = central): JsonNode? = solr("$core/select?q=id:" + URLEncoder.encode("\"$id\"", Charsets.UTF_8))["response"]["docs"].firstOrNull()

    /**
     * Null when the document is missing, which lets eventually wait for it to appear.
     */
    private fun roles(id: String): Set<String>? = doc(id)?.get("visibleForRoles")?.values()?.map { it.asString() }?.toSet()

    @Test
    fun `queued ids reach the central core with their visibility, deleted ones leave it`() {
        val tenant = UUID.randomUUID()
        val profile = ThreadLocalRandom.current().nextLong(100_000_000, 1_000_000_000)
        val group = UUID.randomUUID()
        person(profile, tenant)
        // The new profile's only role is its tenant's all-users group, which has no document of
        // its own.
        val allUsers: String = eventually { roles("PROFILE,$profile").also { assertNotNull(it) }!!.single() }
        val written = doc("PROFILE,$profile")!!
        // The title is first and last name joined.
        assertEquals(listOf("Pia Central", tenant.toString(), "PEOPLE", "PROFILE"), listOf("title", "tenantId", "app", "type").map { written[it].asString() })
        assertTrue(allUsers.startsWith("USER_GROUP,"))
        assertNull(doc(allUsers), "the all-users group has no document")

        // Both import listeners must hold their partitions before sending, or these records would
        // be missed.
        listOf("userGroupImportConsumer", "userGroupMemberImportConsumer").forEach { awaitListener(it) }
        send("just.people.import.userGroup", "$group", """{"name":"Central $group","tenantId":"$tenant"}""")
        send("just.people.import.userGroupMembers", "$profile@$group", "{}")
        // a member is readable by whoever may read the group: here the group's own role
        eventually {
            // After the membership, the profile is visible to both groups, and the group document
            // only to its own role.
            assertEquals(setOf(allUsers, "USER_GROUP,$group"), roles("PROFILE,$profile"))
            assertEquals(setOf("USER_GROUP,$group"), roles("USER_GROUP,$group"))
        }

        // The profile's deleted flag and the group's tombstone each remove a document.
        person(profile, tenant, deleted = true)
        send("just.people.import.userGroup", "$group", null)
        eventually {
            assertNull(doc("PROFILE,$profile"))
            assertNull(doc("USER_GROUP,$group"))
        }
    }

    @Test
    fun `a reindex of a type reloads all its ids, deleted profiles left out`() {
        val tenant = UUID.randomUUID()
        val profile = ThreadLocalRandom.current().nextLong(100_000_000, 1_000_000_000)
        val gone = profile + 1
        person(profile, tenant)
        person(gone, tenant)
        eventually { listOf(profile, gone).forEach { assertNotNull(doc("PROFILE,$it")) } }
        person(gone, tenant, deleted = true)
        eventually { assertNull(doc("PROFILE,$gone")) }
        // The id stream is consumed inside a transaction and closed by use. Only the live profile
        // is listed, not the deleted one.
        assertEquals(listOf("PROFILE,$profile"), transactions.execute {
            loader.getAllSearchableIdForType(SearchType.PROFILE, TenantId(tenant)).use { ids -> ids.map { it.canonicalId }.toList() }
        })
        // Removing the document directly means only the reindex below can bring it back.
        solr("$central/update?commit=true", """{"delete":{"id":"PROFILE,$profile"}}""")
        assertNull(doc("PROFILE,$profile"))

        // Documents return asynchronously, hence the eventually after this call.
        loader.handleReindexForTypes(setOf(SearchType.PROFILE), TenantId(tenant))

        eventually { assertNotNull(doc("PROFILE,$profile")) }
    }

    @Test
    fun `with the next search switched off (a refresh-scoped setting) nothing reaches the central core`() {
        val off = ThreadLocalRandom.current().nextLong(100_000_000, 1_000_000_000)
        val on = off + 1
        // Adds or removes a top-priority property source, then refreshes the refresh-scoped bean
        // so it is rebuilt with the new flag value.
        fun nextSearch(enabled: Boolean) {
            if (enabled) env.propertySources.remove("nextSearchOff")
            else env.propertySources.addFirst(MapPropertySource("nextSearchOff", mapOf("just.common.nextSearchEnabled" to "false")))
            refreshScope.refresh("searchConfigProviderImpl")
        }
        nextSearch(false)
        // finally turns the setting back on even if the wait fails, so later tests in the shared
        // context index centrally.
        try {
            person(off, null) // no tenant: no all-users group, so no later membership events
            // The people core still gets the profile, which shows the record was processed while
            // central indexing was off.
            eventually { assertNotNull(doc("PROFILE,$off", people)) }
        } finally {
            nextSearch(true)
        }
        person(on, null)
        // one queue partition in order: "on" is written, so "off" was never queued
        eventually { assertNotNull(doc("PROFILE,$on")) }
        assertNull(doc("PROFILE,$off"))
    }
}
