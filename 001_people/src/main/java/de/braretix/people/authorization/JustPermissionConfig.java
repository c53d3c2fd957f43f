/*
 * Spring configuration that turns on the permission request connector and builds two Kafka
 * producers for permission data. Both wrap the same String/String KafkaCleaningProducer, chosen by
 * the KAFKA_STRING_PRODUCER qualifier, and share the injected PermissionOffsetChecker and Clock.
 */
package de.braretix.people.authorization;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.people.kafka.KafkaConfigurationProvider;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.rest.EnablePermissionRequestConnector;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@EnablePermissionRequestConnector
@Configuration
@ParametersAreNonnullByDefault
public class JustPermissionConfig {

    /**
     * Exposed as its own bean type so callers can inject SingleRoleAssignmentKafkaProducer
     * directly.
     */
    @Nonnull
    @Bean
    public SingleRoleAssignmentKafkaProducer singleRoleAssignmentKafkaProducer(
            @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) final KafkaCleaningProducer<String, String> kafkaProducer,
            final PermissionOffsetChecker permissionOffsetChecker, final Clock clock) {
        return new SingleRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, clock);
    }

    /**
     * Declared as the PermissionItemProducer interface, so injection points depend on the
     * interface while the Kafka-backed class stays an implementation detail.
     */
    @Nonnull
    @Bean
    public PermissionItemProducer permissionItemProducer(
            @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) final KafkaCleaningProducer<String, String> kafkaProducer,
            final PermissionOffsetChecker permissionOffsetChecker, final Clock clock) {
        // Uses the same producer, checker and clock beans as the producer above, so both publish
        // through one Kafka connection.
        return new PermissionItemKafkaProducer(kafkaProducer, permissionOffsetChecker, clock);
    }
}
