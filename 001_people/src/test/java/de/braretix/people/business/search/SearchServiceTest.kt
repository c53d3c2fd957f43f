/*
 * Checks the search index queue. A queued profile id is re-read from the database and written to
 * Solr, an id with no profile is removed from Solr, and an unparsable key is skipped.
 */
package de.braretix.people.business.search

import de.braretix.people.PeopleTestBase
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.common.SolrInputDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID
import kotlin.random.Random

class SearchServiceTest : PeopleTestBase() {
    @Autowired lateinit var solr: SolrClient

    @Test
    fun `queued ids are indexed from the database or deleted from the people core`() {
        // Records sent before the listener holds its partitions would be missed.
        awaitListener("SearchIndexConsumer")
        val id = Random.nextLong(1_000_000_000, 9_000_000_000)
        val unknown = id + 1
        sendProfile(id, UUID.randomUUID(), "Eve", "Index")
        // Indexed with its all-users group: the last reindex the profile record causes.
        eventually { assertEquals(1, solr.getById("PROFILE,$id")?.getFieldValues("userGroupIds")?.size) }
        fun doc(profile: Long) = SolrInputDocument("id", "PROFILE,$profile", "type", "PROFILE", "firstName", "Stale")
        // Overwrites the real document and plants one for an id with no profile. Only a reindex
        // can restore "Eve", and only a delete can remove the other.
        solr.add(listOf(doc(id), doc(unknown)))
        solr.commit()

        // The key that is no profile id goes first. The two later records still taking effect
        // shows it did not hold up the queue.
        send(SearchService.PEOPLE_SEARCH_INDEX_TOPIC, "garbage", "")
        send(SearchService.PEOPLE_SEARCH_INDEX_TOPIC, "PROFILE,$id", "")
        send(SearchService.PEOPLE_SEARCH_INDEX_TOPIC, "PROFILE,$unknown", "")
        eventually {
            assertEquals("Eve", solr.getById("PROFILE,$id")?.get("firstName"))
            assertNull(solr.getById("PROFILE,$unknown"))
        }
    }
}
