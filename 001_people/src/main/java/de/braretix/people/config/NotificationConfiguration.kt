/*
 * Exposes a Spring NotificationProducer bean built by wrapping the injected string-keyed,
 * string-valued KafkaCleaningProducer in a NotificationKafkaProducer.
 */
package de.braretix.people.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.notificationclient.NotificationProducer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NotificationConfiguration(val kafkaCleaningProducer: KafkaCleaningProducer<String, String>) {
    @Bean
    fun notificationProducer(): NotificationProducer {
        // Spring's default singleton scope means the container invokes this once and shares the
        // wrapper.
        return NotificationKafkaProducer(kafkaCleaningProducer)
    }
}
