/*
 * On bean startup, connects to Kafka with the admin settings from Spring's KafkaProperties, lists
 * every topic, keeps those whose lowercased name begins with one of a fixed set of prefixes, and
 * deletes them in a single request. Interruption, execution errors and timeouts from listing or
 * deleting are logged and not rethrown, so startup continues. Each remote call waits at most
 * LISTING_TIMEOUT seconds.
 */
package de.braretix.people.kafka

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings
import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.InitializingBean
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.stereotype.Service
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Cleanup of old kafka topics.
 */
@Service
class KafkaTopicCleanupService(private val kafkaProperties: KafkaProperties) : InitializingBean {

    @SuppressFBWarnings(
        value = ["RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE"],
        justification = "https://github.com/spotbugs/spotbugs/issues/756"
    )
    /**
     * Spring calls this once, after the constructor has received kafkaProperties, so the cleanup
     * runs during context startup.
     */
    override fun afterPropertiesSet() {
        val config = kafkaProperties.buildAdminProperties()
        try {
            // `use` closes the admin client when the block ends, whether it returns normally or
            // throws.
            KafkaAdminClient.create(config).use { adminClient ->
                val topics = adminClient.listTopics().listings().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .map { it.name() }
                val topicsToDelete = topics.filter { topic ->
                    TOPICS_TO_CLEANUP.any { topicToClean ->
                        // matched case-insensitively, deleted under the real name
                        topic.lowercase(Locale.ENGLISH).startsWith(topicToClean)
                    }
                }
                if (topicsToDelete.isNotEmpty()) {
                    LOG.info("Will delete the following old topics:")
                    topicsToDelete.forEach(LOG::info)
                    // all() succeeds only if every deletion succeeds; a failure of any one topic
                    // surfaces from get as ExecutionException.
                    adminClient.deleteTopics(topicsToDelete).all().get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    LOG.info("Topics deleted successfully")
                }
            }
        } catch (e: InterruptedException) {
            LOG.error("Error when trying to delete old topics", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topics", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topics", e)
        }
    }
    companion object {
        private val LOG = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
        /**
         * Prefixes must be lowercase to match the lowercased names; for example, a topic named
         * "Just.People.Groups-x" starts with "just.people.groups" after lowercasing.
         */
        private val TOPICS_TO_CLEANUP = listOf(
            "just.people.profileprocessor-",
            "just.people.groups",
            "just.people.groups.members"
        )
        /**
         * Seconds, used as the wait limit for both the listing and the deletion.
         */
        const val LISTING_TIMEOUT = 10
    }
}
