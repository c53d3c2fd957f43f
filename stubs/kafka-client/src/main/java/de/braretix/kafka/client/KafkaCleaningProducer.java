// Stand-in for the maker's Kafka client library: a producer that can refill a compacted topic and
// tombstone the keys that were not re-sent.
package de.braretix.kafka.client;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;

@ParametersAreNonnullByDefault
public interface KafkaCleaningProducer<K, V> extends Producer<K, V> {
  /** Starts a refill of the topic: keys not sent before {@link KafkaCleaningProducerState#finishRefill()} get a tombstone. */
  KafkaCleaningProducerState<K> beginRefill(String topic);
}
