/*
 * Defines the people topic names and a factory for Kafka producer properties, consumer properties
 * and consumers with string keys.
 */
package de.braretix.people.kafka;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.Deserializer;

@ParametersAreNonnullByDefault
public interface KafkaConfigurationProvider {

  String GROUP_TOPIC = "just.people.userGroup";

  String MEMBERSHIP_TOPIC = "just.people.userGroupMembers";

  String GROUP_IMPORT_TOPIC = "just.people.import.userGroup";

  String MEMBERSHIP_IMPORT_TOPIC = "just.people.import.userGroupMembers";

  String KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER";

  @Nonnull
  Properties producerConfig();

  /**
   * A null group id is allowed, and the implementation then leaves group.id unset.
   */
  @Nonnull
  Properties consumerConfig(
      @Nullable String groupId);

  /**
   * Keys are always deserialized as strings; the caller chooses only the value deserializer.
   */
  @Nonnull
  <V> Consumer<String, V> modelConsumer(String groupId,
      Deserializer<V> valueDeserializer);

}
