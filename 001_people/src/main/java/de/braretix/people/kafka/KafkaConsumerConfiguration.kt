/*
 * Builds Spring Kafka listener container factories, one per consumed topic family, each with its
 * own consumer group and key and value deserializers. Every public bean delegates to
 * defaultKafkaListenerContainerFactory. That method takes the Spring Boot consumer properties
 * through defaultConsumerConfig, turns off auto commit, and applies the group, offset reset and
 * poll size. It then wires batch listening, a retrying error handler and error-tolerant
 * deserializers. The beans differ only in group id, deserializers, where a new group starts
 * reading, and, for search indexing, a larger batch size.
 */
package de.braretix.people.kafka

import de.braretix.people.business.profile.KafkaProfileDtoDeserializer
import de.braretix.people.business.profile.ProfileIdDeserializer
import de.braretix.people.business.profile.model.KafkaProfileDto
import de.braretix.people.business.profile.model.ProfileAttributeConfigDeserializer
import de.braretix.people.business.profile.model.ProfileAttributeConfigKafkaModel
import de.braretix.people.business.search.model.SearchId
import de.braretix.people.business.search.model.SearchIdDeserializer
import de.braretix.people.business.usergroup.model.IsMember
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.MembershipDeserializer
import de.braretix.people.business.usergroup.model.UserGroupIdDeserializer
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.TenantIdDeserializer
import de.braretix.people.model.UserGroupId

import java.time.Duration
import java.util.Properties
import java.util.UUID

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JacksonJsonDeserializer
import org.springframework.kafka.support.serializer.JacksonJsonSerde
import org.springframework.util.backoff.ExponentialBackOff

/**
 * Spring creates this configuration only after the bean named liquibase. defaultMaxChunkSize comes
 * from kafka.consumerMaxChunkSize and falls back to 100 records per poll.
 */
@Configuration
@DependsOn("liquibase")
internal class KafkaConsumerConfiguration(
        @Value("\${kafka.consumerMaxChunkSize:100}") private val defaultMaxChunkSize: Int,
        private val kafkaProperties: KafkaProperties
) {

    companion object {
        /**
         * A single deserializer instance held statically and reused by
         * userGroupImportConsumerFactory rather than built on each call.
         */
        val userGroupDeserializer: JacksonJsonDeserializer<UserGroupKafkaModel> =
                JacksonJsonSerde(UserGroupKafkaModel::class.java).deserializer()
    }

    /**
     * The random UUID suffix gives each running instance its own consumer group, so every node
     * receives every configuration message instead of sharing partitions. With the default
     * earliest reset, each fresh group reads the topic from its beginning.
     */
    @Bean
    fun profileAttributeConfigurationListenerContainerFactory():
            ConcurrentKafkaListenerContainerFactory<String, Array<ProfileAttributeConfigKafkaModel>> {
        // every node shall start listening to profile attribute configurations
        return defaultKafkaListenerContainerFactory(
                "just.people.profileAttributeConfigConsumer" + UUID.randomUUID(),
                StringDeserializer(), ProfileAttributeConfigDeserializer()
        )
    }

    @Bean
    fun profileListenerFactory(): ConcurrentKafkaListenerContainerFactory<ProfileId, KafkaProfileDto> {
        return defaultKafkaListenerContainerFactory(
                "just.people.profileConsumer",
                ProfileIdDeserializer(), KafkaProfileDtoDeserializer()
        )
    }

    @Bean
    fun tenantListenerFactory(): ConcurrentKafkaListenerContainerFactory<TenantId, String> {
        return defaultKafkaListenerContainerFactory(
                "just.people.tenantConsumer",
                TenantIdDeserializer(), StringDeserializer()
        )
    }

    @Bean
    fun profileAttributesListenerFactory():
            ConcurrentKafkaListenerContainerFactory<ProfileId, DynamicProfileFields> {
        // Values are parsed as JSON into DynamicProfileFields through a Jackson serde. The group
        // starts at the earliest offset when it has nothing committed.
        return defaultKafkaListenerContainerFactory(
                "just.people.profileProfileAttributesConsumer",
                ProfileIdDeserializer(), JacksonJsonSerde(DynamicProfileFields::class.java).deserializer()
        )
    }

    /**
     * With latest, a group that has no committed offset skips messages already on the topic and
     * sees only imports written afterwards.
     */
    @Bean
    fun userGroupImportConsumerFactory(): ConcurrentKafkaListenerContainerFactory<UserGroupId, UserGroupKafkaModel> {
        // separate group to import the user group attributes
        return defaultKafkaListenerContainerFactory(
                "just.people.userGroupImportConsumer",
                UserGroupIdDeserializer(), userGroupDeserializer,
                "latest"
        )
    }

    @Bean
    fun userGroupMemberImportConsumerFactory(): ConcurrentKafkaListenerContainerFactory<Membership, IsMember> {
        // separate group to import the user group members
        return defaultKafkaListenerContainerFactory(
                "just.people.userGroupMemberImportConsumer",
                MembershipDeserializer(), JacksonJsonSerde(IsMember::class.java).deserializer(),
                "latest"
        )
    }

    /**
     * Overrides the poll size with kafka.search.consumerMaxChunkSize, default 1000, so a search
     * batch can be ten times the default of 100.
     */
    @Bean
    fun searchIndexQueueConsumerFactory(
            @Value("\${kafka.search.consumerMaxChunkSize:1000}") searchMaxChunkSize: Int
    ): ConcurrentKafkaListenerContainerFactory<SearchId, String> {
        return defaultKafkaListenerContainerFactory(
                "just.people.search.indexConsumer",
                SearchIdDeserializer(), StringDeserializer(),
                "latest", searchMaxChunkSize
        )
    }

    /**
     * Starts from the Spring Boot consumer properties and then overwrites four keys, so these
     * values win over the same keys set in application configuration. maxChunkSize defaults to the
     * injected defaultMaxChunkSize.
     */
    private fun defaultConsumerConfig(
            autoOffsetReset: String,
            groupId: String,
            maxChunkSize: Int = this.defaultMaxChunkSize
    ): Properties {
        return Properties().apply {
            putAll(kafkaProperties.buildConsumerProperties())
            // With auto commit off, offsets are committed by the listener container after it
            // handles records, not on a client timer.
            put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset)
            put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)
            put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
        }
    }

    /**
     * maxChunkSize and maxTimeout are null when not passed, which leaves the defaultConsumerConfig
     * values or Kafka defaults in place. For example, the search factory passes 1000, so
     * max.poll.records goes from 100 to 1000.
     */
    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
            groupId: String,
            keyDeserializer: Deserializer<K>,
            valueDeserializer: Deserializer<V>,
            autoOffsetReset: String = "earliest",
            maxChunkSize: Int? = null,
            maxTimeout: Int? = null
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory = ConcurrentKafkaListenerContainerFactory<K, V>()

        // Properties is a Hashtable of Any to Any. The cast lets the same object be used as a
        // String-keyed map, so entries put here land in the same table.
        @Suppress("UNCHECKED_CAST")
        val config = defaultConsumerConfig(autoOffsetReset, groupId) as MutableMap<String, Any>
        maxChunkSize?.let {
            config[ConsumerConfig.MAX_POLL_RECORDS_CONFIG] = it
        }
        maxTimeout?.let {
            config[ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG] = it
        }
        // Listeners built from this factory receive a list of records per poll, at most
        // max.poll.records long.
        factory.setBatchListener(true)

        val exponentialBackOff = ExponentialBackOff()
        // A failed batch is retried with growing delays until one hour has elapsed in total. After
        // that, DefaultErrorHandler stops retrying and falls back to its recovery step.
        exponentialBackOff.maxElapsedTime = Duration.ofHours(1).toMillis()
        factory.setCommonErrorHandler(DefaultErrorHandler(exponentialBackOff))

        // Wrapping both deserializers means a record that cannot be parsed does not make the poll
        // throw. Instead, the failure reaches the error handler along with that record.
        val kafkaConsumerFactory = DefaultKafkaConsumerFactory(
                config,
                ErrorHandlingDeserializer(keyDeserializer),
                ErrorHandlingDeserializer(valueDeserializer)
        )
        factory.setConsumerFactory(kafkaConsumerFactory)
        return factory
    }
}
