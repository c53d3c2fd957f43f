package de.braretix.people.kafka.impl;

import de.braretix.people.kafka.KafkaConfigurationProvider;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
@DependsOn("liquibase")
public class KafkaConfigurationProviderImpl
    implements KafkaConfigurationProvider {

  /**
   * 32 * 1024 * 1024 bytes; batch size below is 16 * 1024 bytes.
   */
  private static final Integer KAFKA_PRODUCER_BUFFER_MEMORY = 33554432;

  private static final Integer KAFKA_PRODUCER_BATCH_SIZE = 16384;

  private final String _bootstrapServers;

  private final int _maxChunkSize;

  @Autowired
  public KafkaConfigurationProviderImpl(
      @Nullable @Value("${kafka.bootstrapServers:}")
      final String bootstrapServers,
      @Value("${kafka.consumerMaxChunkSize:100}")
      final int maxChunkSize) {
    _bootstrapServers = bootstrapServers;
    _maxChunkSize = maxChunkSize;
  }

  @Nonnull
  private Properties consumerConfig(@Nullable final String groupid,
      final int maxChunkSize) {
    final Properties props = new Properties();
    props.put("bootstrap.servers", _bootstrapServers);
    // Offsets are committed only by AbstractKafkaConsumer's commitSync after processing.
    props.put("enable.auto.commit", "false");
    // A group without committed offsets starts at the beginning of each partition.
    props.put("auto.offset.reset", "earliest");
    props.put("max.poll.records", maxChunkSize);
    // Without a group id the key is left out entirely.
    if (groupid != null) {
      props.put("group.id", groupid);
    }
    return props;
  }

  @Override
  public Properties consumerConfig(@Nullable final String groupId) {
    return consumerConfig(groupId, _maxChunkSize);
  }

  @Override
  @SuppressWarnings("checkstyle:magicnumber")
  public Properties producerConfig() {
    final Properties props = new Properties();
    props.put("bootstrap.servers", _bootstrapServers);
    // Wait for all in-sync replicas to acknowledge a write
    props.put("acks", "all");
    // No automatic retry of failed requests
    props.put("retries", 0);

    // Controls how much bytes sender would wait to batch up
    // before publishing to Kafka.
    props.put("batch.size", KAFKA_PRODUCER_BATCH_SIZE);
    // Number of miliseconds waiting for an event to check
    // if batch.size is exceeded
    props.put("linger.ms", 1);
    // The buffer.memory controls the total amount of memory
    // available to the producer for buffering.

    // This is the maximum memory used by client to queue unsent records
    // send() calls are blocked if this is exeeded
    props.put("buffer.memory", KAFKA_PRODUCER_BUFFER_MEMORY);
    return props;
  }

  @Nonnull
  private <K, V> Consumer<K, V> consumer(@Nullable final String groupId,
      final Deserializer<K> keyDeserializer,
      final Deserializer<V> valueDeserializer,
      final int maxChunkSize) {
    // The chunk size is passed explicitly, so this path can use a value other than the configured
    // default.
    final Properties config = consumerConfig(groupId, maxChunkSize);
    return new KafkaConsumer<>(config, keyDeserializer, valueDeserializer);
  }

  @Override
  public <V> Consumer<String, V> modelConsumer(
      final String groupId, final Deserializer<V> valueDeserializer) {
    return consumer(groupId,
        new StringDeserializer(),
        valueDeserializer,
        _maxChunkSize);
  }

}
