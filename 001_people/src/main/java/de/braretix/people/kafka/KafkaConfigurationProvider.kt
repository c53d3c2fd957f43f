/*
 * Assembles Properties for Kafka producers and consumers, starting from the Spring Boot Kafka
 * properties and then overriding selected keys. It also holds the topic names and the producer
 * bean name. The overrides are put after putAll, so they replace any matching key from the Spring
 * configuration.
 */
package de.braretix.people.kafka

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.DependsOn
import org.springframework.stereotype.Service
import java.util.Properties

/**
 * Handling of properties relevant for both Producers and Consumers is done here!
 *
 * @param maxChunkSize default 100
 * @param kafkaProperties injected automatically
 */
@Service
@DependsOn("liquibase")
class KafkaConfigurationProvider(
    @Value("\${kafka.consumerMaxChunkSize:100}") private val maxChunkSize: Int,
    private val kafkaProperties: KafkaProperties,
) {
    fun producerConfig(): Properties =
        Properties().apply {
            putAll(kafkaProperties.buildProducerProperties())
            // With acks=all, a send is acknowledged only once all in-sync replicas have the
            // record. With retries=0, a failed send is not retried.
            put("acks", "all")
            put("retries", 0)
            // Batches hold up to 16384 bytes and wait 1 ms to fill. The send buffer is capped at
            // 32 MiB, which is 33554432 bytes.
            put("batch.size", KAFKA_PRODUCER_BATCH_SIZE)
            put("linger.ms", 1)
            put("buffer.memory", KAFKA_PRODUCER_BUFFER_MEMORY)
        }

    fun consumerConfig(groupId: String?) =
        defaultConsumerConfig(groupId, maxChunkSize)

    private fun defaultConsumerConfig(groupId: String?, maxChunkSize: Int) =
        Properties().apply {
            putAll(kafkaProperties.buildConsumerProperties())
            // Offsets are never committed automatically, so consuming code must commit them. Where
            // no offset has been committed, reading starts at the earliest record.
            put("enable.auto.commit", "false")
            put("auto.offset.reset", "earliest")
            // Caps each poll at maxChunkSize records, which is 100 unless configured.
            put("max.poll.records", maxChunkSize)
            // A null groupId leaves any group.id from the Spring properties untouched.
            if (groupId != null) {
                put("group.id", groupId)
            }
        }

    companion object {
        private val KAFKA_PRODUCER_BUFFER_MEMORY = 32 * 1024 * 1024
        private val KAFKA_PRODUCER_BATCH_SIZE = 16384
        const val GROUP_TOPIC = "just.people.userGroup"
        const val MEMBERSHIP_TOPIC = "just.people.userGroupMembers"
        const val GROUP_IMPORT_TOPIC = "just.people.import.userGroup"
        const val MEMBERSHIP_IMPORT_TOPIC = "just.people.import.userGroupMembers"
        const val KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER"
    }
}
