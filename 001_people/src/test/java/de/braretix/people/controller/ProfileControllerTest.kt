/*
 * Covers the profile endpoints against one fresh tenant built once per class. They include text
 * and filter search, reading by id, the search config, CSV export, the birthday list and absence.
 * The top-level helpers are also used by other test classes. sendAttributeConfig sets up the
 * department and phone attributes, and randomId and word give ids and names that match nothing
 * else in the index. data() runs first and waits until all three profiles are indexed as members
 * of the all-users group, with a's department. So the tests can assert on search results straight
 * away.
 */
package de.braretix.people.controller

import de.braretix.people.PeopleTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode
import java.util.UUID
import kotlin.random.Random

/** Sends the attribute configuration (key DEFAULT) these tests use and waits until the program has it. */
internal fun PeopleTestBase.sendAttributeConfig() {
    // Department is facetable and shown on the badge. Phone is a clickable phone-number attribute
    // that is not facetable. The filter, facet, export and search-config tests depend on exactly
    // these flags.
    send(
        "just.persons.profileAttributesConfig", "DEFAULT", """[
        {"name":"department","type":"TEXT","visibleOnBadge":true,"searchable":true,"facetable":true,"clickable":false,"phoneNumber":false},
        {"name":"phone","type":"TEXT_PHONE","visibleOnBadge":false,"searchable":true,"facetable":false,"clickable":true,"phoneNumber":true}]"""
    )
    eventually {
        val config = json(call("GET", "/api/profiles/searchConfig", token(1))).associateBy { it["name"].asString() }
        assertTrue(config["department"]?.get("isFacetable")?.asBoolean() == true && config.containsKey("phone"))
    }
}

/**
 * Ten-digit ids from 1000000000 to 8999999999, far from the small seed ids such as 1, 4 and 5.
 */
internal fun randomId() = Random.nextLong(1_000_000_000L, 9_000_000_000L)

/** A random word of letters, so Solr matches it only where it was put. */
internal fun word() = "Q" + (1..9).map { ('a'..'z').random() }.joinToString("")

/** The "id" of each row (or of its [field]); JsonNode's own map would take the whole node, hence values(). */
internal fun ids(rows: JsonNode, field: String? = null) = rows.values().map { (if (field == null) it else it[field])["id"].asString() }

/** One fresh tenant per run: profiles a, b (birthdays) and c, members of the tenant's all-users group. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProfileControllerTest : PeopleTestBase() {
    /**
     * PER_CLASS keeps one instance, so these random values and allUsers are the same in data() and
     * in every test.
     */
    private val tenant = UUID.randomUUID()
    private val a = randomId()
    private val b = randomId()
    private val c = randomId()
    private val nameA = word()
    /**
     * The shared last name of a, b and c, so a search for it returns exactly these three.
     */
    private val last = word()
    private val dept = "Dept " + word()
    private lateinit var allUsers: String

    private fun profile(id: Long) = "PROFILE,$id"
    /**
     * Calls are made as profile b of this tenant unless another caller is given.
     */
    private fun get(path: String, caller: Long = b) = call("GET", path, token(caller, tenant))
    private fun post(path: String, body: Any?, caller: Long = b) = call("POST", path, token(caller, tenant), body)

    @BeforeAll
    fun data() {
        sendAttributeConfig()
        allUsers = call("GET", "/internal/$tenant/allUsersGroup").body().trim('"')
        // a's birthday is fully visible, b's only by day, and c has none. The read-by-id and
        // birthday-list tests rely on this.
        sendProfile(a, tenant, nameA, last, "birthday" to "1990-03-10", "birthdayVisibility" to "FULL")
        sendProfile(b, tenant, word(), last, "birthday" to "1985-03-05", "birthdayVisibility" to "JUST_DAY")
        sendProfile(c, tenant, word(), last)
        send("just.persons.profileAttributes", profile(a), """{"department":["$dept"],"phone":["+49 30 1234"]}""")
        eventually(60) {
            val rows = json(get("/api/profiles?query=$last&contextGroupId=$allUsers"))["rows"]
            assertEquals(3, rows.size())
            // Passing contextGroupId makes each row report memberOfContextGroup, and all three
            // must be members of the all-users group.
            assertTrue(rows.all { it["memberOfContextGroup"].asBoolean() })
            assertEquals(dept, rows.first { it["profile"]["id"].asString() == profile(a) }["profile"]["fields"]["department"][0].asString())
        }
    }

    @Test
    fun `search finds the tenant's profiles by text, with their attributes and facets keyed by field id`() {
        val result = json(get("/api/profiles?query=$nameA"))
        // nameA is a random word, so only profile a matches. No contextGroupId is given, and the
        // membership flag below is false.
        assertEquals(listOf(profile(a)), ids(result["rows"], "profile"))
        assertEquals("+49 30 1234", result["rows"][0]["profile"]["fields"]["phone"][0].asString())
        assertFalse(result["rows"][0]["memberOfContextGroup"].asBoolean())
        // Facets are keyed by search field id. Configured attributes carry the da_ prefix, while
        // built-in fields such as firstName keep their plain name.
        assertEquals(dept, result["facets"]["da_department"][0].asString())
        assertEquals(listOf(nameA), result["facets"]["firstName"].values().map { it.asString() })
        // other tenants see nothing of it; no token, no answer
        assertEquals(0, json(call("GET", "/api/profiles?query=$nameA", token(1)))["totalCount"].asInt())
        assertEquals(403, call("GET", "/api/profiles?query=$nameA").statusCode())
    }

    @Test
    fun `POST search applies search and facet filters and rejects unknown or unfit fields`() {
        // searchFilter takes a field id and a list of values. Only a has this department.
        val filtered = json(post("/api/profiles", mapOf("searchFilter" to listOf(mapOf("id" to "da_department", "values" to listOf(dept))))))
        assertEquals(listOf(profile(a)), ids(filtered["rows"], "profile"))
        // With a facetFilter of da_department = zz, totalCount stays 3 and da_department is
        // missing from the facets. limit=2 cuts the rows but not the count.
        val faceted = json(post("/api/profiles?limit=2", mapOf("searchString" to last, "facetFilter" to mapOf("id" to "da_department", "value" to "zz"))))
        assertEquals(3, faceted["totalCount"].asInt())
        assertEquals(2, faceted["rows"].size())
        assertFalse(faceted["facets"].has("da_department"))
        // A null body searches everything the caller sees: the tenant's three profiles.
        assertEquals(3, json(post("/api/profiles", null))["totalCount"].asInt())
        // The unknown field id nope, the non-facetable da_phone and a truncated body each give
        // 400.
        assertEquals(400, post("/api/profiles", mapOf("searchFilter" to listOf(mapOf("id" to "nope", "values" to listOf("x"))))).statusCode())
        assertEquals(400, post("/api/profiles", mapOf("facetFilter" to mapOf("id" to "da_phone", "value" to "4"))).statusCode())
        assertEquals(400, post("/api/profiles", "{\"searchString\":").statusCode())
    }

    @Test
    fun `a profile and its groups are read by id`() {
        // The bare numeric id is accepted here, and the PROFILE,<id> form is used for c below.
        val profileA = json(get("/api/profiles/$a"))
        assertEquals(nameA, profileA["firstName"].asString())
        // birthDay 10 and birthMonth 3 come from a's 1990-03-10.
        assertEquals(10, profileA["birthDay"].asInt())
        assertEquals(3, profileA["birthMonth"].asInt())
        // c has no birthday, so the field is left out rather than set to null.
        assertFalse(json(get("/api/profiles/${profile(c)}")).has("birthDay"))
        val missing = get("/api/profiles/${randomId()}")
        assertEquals(404, missing.statusCode())
        assertEquals("NOT_FOUND", json(missing)["errorCode"].asString())
        // A profile of another tenant answers 404, the same as an unknown one.
        assertEquals(404, call("GET", "/api/profiles/$a", token(1)).statusCode())

        assertEquals(listOf(allUsers), ids(json(get("/api/profiles/$a/groups"))))
        // The groups of an unknown profile give 403, unlike the profile read itself, which gives
        // 404.
        assertEquals(403, get("/api/profiles/${randomId()}/groups").statusCode())
    }

    @Test
    fun `search configuration lists the configured attributes`() {
        val config = json(get("/api/profiles/searchConfig")).associateBy { it["name"].asString() }
        assertEquals("da_department", config.getValue("department")["searchFieldId"].asString())
        assertTrue(config.getValue("department")["isVisibleOnBadge"].asBoolean())
        assertTrue(config.getValue("phone")["isPhoneNumber"].asBoolean())
        assertFalse(config.getValue("phone")["isFacetable"].asBoolean())
        assertEquals("firstName", config.getValue("firstName")["searchFieldId"].asString())
    }

    @Test
    fun `export writes the search as CSV with translated headers, also with the token in a cookie only`() {
        val german = get("/api/profiles/export?locale=de&query=$nameA")
        assertEquals(200, german.statusCode())
        assertEquals("text/csv", german.headers().firstValue("Content-Type").get())
        // Lines end with \r only. Splitting on it leaves the header, a's row and a trailing empty
        // string.
        val lines = german.body().split("\r")
        // The body opens with a byte order mark. Fields are quoted and separated by semicolons,
        // empty ones are left bare, and the active header stays untranslated.
        assertEquals("\uFEFF\"Titel\";\"Vorname\";\"Nachname\";\"Nachtitel\";\"active\";\"Abteilung\"", lines[0])
        assertEquals(";\"$nameA\";\"$last\";;\"active\";\"$dept\"", lines[1])
        assertEquals(listOf(""), lines.drop(2))

        // The token goes only in a jwt cookie, with no other credentials.
        val cookie = "jwt=" + token(b, tenant)
        val english = call("GET", "/api/profiles/export?locale=en&query=$last", cookie = cookie)
        assertEquals(200, english.statusCode())
        assertTrue(english.body().startsWith("\uFEFF\"Title\";\"Firstname\";\"Lastname\";\"Additional title\";\"active\";\"Department\"\r"))
        // Searching the shared last name gives the header, three rows and a trailing empty string:
        // 5 parts.
        assertEquals(5, english.body().split("\r").size)
        // the cookie counts on the export only; a caller unknown to the permission service may not export
        assertEquals(403, call("GET", "/api/profiles?query=$last", cookie = cookie).statusCode())
        assertEquals(403, get("/api/profiles/export?locale=en", randomId()).statusCode())
    }

    @Test
    fun `birthday list runs from the given date and marks the caller's reminders`() {
        assertEquals(200, call("POST", "/internal/$tenant/birthdayList/enable").statusCode())
        assertTrue(json(get("/api/config", c))["isBirthdayListEnabled"].asBoolean())
        fun list() = json(get("/api/profiles/birthdayList?currentDate=2026-03-07", c))["rows"]
        // From 2026-03-07, a's 03-10 comes first and b's 03-05 falls next year. c has no birthday
        // and is not listed.
        assertEquals(listOf(profile(a), profile(b)), ids(list()))
        assertFalse(list()[0]["isReminderActive"].asBoolean())

        // c sets a reminder for a using the bare id and deletes it below with PROFILE,<id>, so
        // both forms work.
        assertEquals(200, post("/api/profiles/birthdayList/reminder/$a", null, c).statusCode())
        assertEquals(listOf(true, false), list().values().map { it["isReminderActive"].asBoolean() })
        assertEquals(200, call("DELETE", "/api/profiles/birthdayList/reminder/${profile(a)}", token(c, tenant)).statusCode())
        assertEquals(listOf(false, false), list().values().map { it["isReminderActive"].asBoolean() })
        // An unknown profile cannot get a reminder.
        assertEquals(403, post("/api/profiles/birthdayList/reminder/${randomId()}", null, c).statusCode())
    }

    @Test
    fun `absence is read when a feature is on and changed by the profile itself`() {
        fun status(id: Long, absent: Boolean, caller: Long = id) = post("/api/profiles/$id/absence/status", mapOf("absent" to absent), caller)
        fun note(id: Long, note: String, caller: Long = id) = post("/api/profiles/$id/absence/note", mapOf("absenceNote" to note), caller)
        // Both absence features are switched off first, because this tenant is shared by all tests
        // in the class in no fixed order.
        for (feature in listOf("status", "note")) call("POST", "/internal/$tenant/absence/$feature/disable")
        // Read, bulk read, status change and note change must each give 400 with the same message
        // while the features are off.
        for (response in listOf(get("/api/profiles/$a/absence"), post("/api/profiles/absence", listOf(profile(a))), status(a, false), note(a, "x"))) {
            assertEquals(400, response.statusCode())
            assertEquals("Feature is not enabled", json(response)["messageParams"]["message"].asString())
        }

        call("POST", "/internal/$tenant/absence/status/enable")
        assertEquals("""{"absent":true}""", get("/api/profiles/$a/absence").body())
        assertEquals("""{"absent":false}""", status(a, false).body())
        // Only the profile itself may change its status, so b gets 403. The note feature is still
        // off at this point.
        assertEquals(403, status(a, true, b).statusCode())
        assertEquals(400, note(a, "x").statusCode())

        call("POST", "/internal/$tenant/absence/note/enable")
        // The note is returned trimmed. A 51-character note and a body without absenceNote are
        // refused.
        assertEquals("""{"absent":false,"absenceNote":"back on Monday"}""", note(a, "  back on Monday  ").body())
        assertEquals(400, note(a, "x".repeat(51)).statusCode())
        assertEquals(403, note(a, "x", b).statusCode())
        assertEquals(400, post("/api/profiles/$a/absence/note", "{}", a).statusCode())
        // the bulk read drops ids the caller may not read, and takes ids with or without type
        val bulk = json(post("/api/profiles/absence", listOf(profile(a), b, randomId().toString())))
        assertEquals(setOf(profile(a), profile(b)), bulk.propertyNames().toSet())
        assertEquals("back on Monday", bulk[profile(a)]["absenceNote"].asString())
        // b's status was never changed and reads as absent, as a did before its first change.
        assertTrue(bulk[profile(b)]["absent"].asBoolean())
        // An object instead of a list of ids gives 400.
        assertEquals(400, post("/api/profiles/absence", """{"a":1}""").statusCode())
    }
}
