/*
 * Builds the Kafka beans for the application: a producer with String keys and values, wrapped in
 * KafkaCleaningProducerImpl, and a KafkaAdmin. Producer and consumer settings come from
 * KafkaConfigurationProvider. The nested producer subclass makes a plain close() wait a bounded
 * time.
 */
package de.braretix.people.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.core.KafkaAdmin
import java.time.Duration
import java.util.Properties

@Configuration
class KafkaConfiguration {

    /**
     * The bean is registered under the name held in KAFKA_STRING_PRODUCER so it can be injected by
     * name. Spring calls close on it when the context shuts down.
     */
    @Bean(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER, destroyMethod = "close")
    fun createStringProducer(
        kafkaConfigurationProvider: KafkaConfigurationProvider
    ): KafkaCleaningProducer<String, String> =
        kafkaConfigurationProvider
            .producerConfig()
            .let {
                // The lambda builds a consumer for a given tp on demand. Its consumer settings
                // pass a null group id, so any group.id from the Spring properties stays in place.
                KafkaCleaningProducerImpl(
                    ClosingKafkaProducer(it),
                    { tp ->
                        KafkaCleaningProducerImpl.createStringConsumer(
                            tp,
                            kafkaConfigurationProvider.consumerConfig(null)
                        )
                    },
                    Duration.ofMillis(1)
                )
            }

    /**
     * With fatal-if-broker-unavailable set, context startup fails when no broker can be reached.
     */
    @Bean
    fun admin(kafkaProperties: KafkaProperties): KafkaAdmin =
        KafkaAdmin(kafkaProperties.buildAdminProperties())
            .apply { setFatalIfBrokerNotAvailable(true) }

    class ClosingKafkaProducer(properties: Properties) :
        KafkaProducer<String, String>(
            properties,
            StringSerializer(),
            StringSerializer()
        ) {
        /**
         * The no-argument close blocks for up to one minute while buffered and in-flight records
         * finish sending.
         */
        override fun close() {
            super.close(Duration.ofMinutes(1))
        }
    }
}
