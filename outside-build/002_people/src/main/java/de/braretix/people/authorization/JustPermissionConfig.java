/*
 * Spring configuration that builds the permission-service clients: a REST connector aimed at the
 * configured API URL, and two Kafka-backed producers that share the same string producer, offset
 * checker and clock.
 */
package de.braretix.people.authorization;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.rest.JustPermissionRequestConnector;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class JustPermissionConfig {
  
  /**
   * The URL is read from the just-permission.api.url property and handed to the connector as is.
   */
  @Bean
  @Nonnull
  public JustPermissionRequestConnector permissionRequestConnector(
      @Value("${just-permission.api.url}")
      final String permissionApiUrl)
  {
    return new JustPermissionRequestConnector(permissionApiUrl);
  }
  
  /**
   * Both producers pick the string producer by the KAFKA_STRING_PRODUCER qualifier, so they write
   * through that one bean rather than any other KafkaCleaningProducer in the context.
   */
  @Bean
  @Nonnull
  public SingleRoleAssignmentKafkaProducer singleRoleAssignmentKafkaProducer(
      @Qualifier("KAFKA_STRING_PRODUCER")
      final KafkaCleaningProducer<String, String> kafkaProducer,
      final PermissionOffsetChecker permissionOffsetChecker,
      final Clock clock)
  {
    return new SingleRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, clock);
  }
  
  @Bean
  @Nonnull
  public PermissionItemProducer permissionItemProducer(
      @Qualifier("KAFKA_STRING_PRODUCER")
      final KafkaCleaningProducer<String, String> kafkaProducer,
      final PermissionOffsetChecker permissionOffsetChecker,
      final Clock clock)
  {
    // Exposed as the PermissionItemProducer interface, so injection points receive the Kafka
    // implementation without depending on its concrete type.
    return new PermissionItemKafkaProducer(
        kafkaProducer,
        permissionOffsetChecker,
        clock
    );
  }
  
}
