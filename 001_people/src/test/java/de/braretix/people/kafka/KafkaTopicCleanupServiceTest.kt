/*
 * Creates topics with a random suffix, runs the cleanup's startup step by hand and checks that the
 * three matching topics are gone while the fourth survives.
 */
package de.braretix.people.kafka

import de.braretix.people.PeopleTestBase
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.NewTopic
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

class KafkaTopicCleanupServiceTest : PeopleTestBase() {
    @Autowired lateinit var cleanup: KafkaTopicCleanupService

    @Test
    fun `at start it deletes the topics its prefixes name, in any letter case, and keeps the others`() {
        // A random suffix keeps these topics apart from any others, and the final filter counts
        // only them.
        val r = UUID.randomUUID().toString().take(8)
        val doomed = listOf("just.people.ProfileProcessor-$r-changelog", "just.people.groups.members.$r", "just.people.groups$r")
        val kept = "just.people.profiles.$r"
        Admin.create(mapOf<String, Any>("bootstrap.servers" to bootstrapServers)).use { admin ->
            admin.createTopics((doomed + kept).map { NewTopic(it, 1, 1.toShort()) }).all().get()

            // Called directly so the startup deletion runs after the topics exist.
            cleanup.afterPropertiesSet()

            eventually { assertEquals(listOf(kept), admin.listTopics().names().get().filter { it.contains(r) }) }
            admin.deleteTopics(listOf(kept)).all().get()
        }
    }
}
