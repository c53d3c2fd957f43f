/*
 * Declares NewTopic beans that Spring's Kafka admin support uses to create topics at startup, all
 * with a replication factor of 1. Four topics go through defaultTopicFactory and are compacted,
 * differing only in partition count. The search index topic is built directly with the delete
 * policy. The class is skipped only when just.kafka.enabled is set to a value other than true.
 */
package de.braretix.people.kafka

import com.google.common.collect.ImmutableMap
import de.braretix.people.business.search.SearchService

import org.apache.kafka.clients.admin.NewTopic
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Configure kafka topics, and in particular whether they are log-compacted or contain the full log.
 */
@Configuration
@ConditionalOnProperty(name = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
internal class KafkaTopicConfiguration {

    companion object {

        /**
         * 7 × 24 × 60 × 60 × 1000 = 604800000 ms, kept as a String because topic configs are a map
         * of strings.
         */
        private const val SEVEN_DAYS_IN_MS = "604800000"
    }

    @Bean
    fun userGroupImportTopic(): NewTopic {
        return defaultTopicFactory(KafkaConfigurationProvider.GROUP_IMPORT_TOPIC, 1)
    }

    @Bean
    fun userGroupMembersImportTopic(): NewTopic {
        return defaultTopicFactory(KafkaConfigurationProvider.MEMBERSHIP_IMPORT_TOPIC, 1)
    }

    @Bean
    fun searchIndexTopic(): NewTopic {
        // Under cleanup.policy delete, old segments are removed by age rather than compacted.
        // segment.ms rolls a new segment at least every seven days, so older data sits in closed
        // segments that can be removed.
        return NewTopic(SearchService.PEOPLE_SEARCH_INDEX_TOPIC, 1, 1).configs(
                mapOf(
                        "delete.retention.ms" to SEVEN_DAYS_IN_MS,
                        "segment.ms" to SEVEN_DAYS_IN_MS,
                        "cleanup.policy" to "delete"
                )
        )
    }

    @Bean
    fun userGroupTopic(): NewTopic {
        return defaultTopicFactory(KafkaConfigurationProvider.GROUP_TOPIC, 5)
    }

    @Bean
    fun userGroupMembersTopic(): NewTopic {
        return defaultTopicFactory(KafkaConfigurationProvider.MEMBERSHIP_TOPIC, 5)
    }

    /**
     * Compaction keeps the latest record per key. delete.retention.ms keeps tombstones for seven
     * days, so consumers that are behind can still see deletions.
     */
    private fun defaultTopicFactory(name: String, partitions: Int): NewTopic {
        val defaultTopicConfig = ImmutableMap.of(
                "delete.retention.ms", SEVEN_DAYS_IN_MS,
                "segment.ms", SEVEN_DAYS_IN_MS,
                "cleanup.policy", "compact"
        )
        return NewTopic(name, partitions, 1).configs(defaultTopicConfig)
    }
}
