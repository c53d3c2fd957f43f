// Stand-in for the maker's Kafka client library: the state of one refill started by
// KafkaCleaningProducer.beginRefill.
package de.braretix.kafka.client;

public interface KafkaCleaningProducerState<K> extends AutoCloseable {
  /** Sends a tombstone for every key found on the topic that was not sent since the refill began. */
  void finishRefill();

  /** Ends the refill; without a prior finishRefill nothing is deleted. */
  @Override
  void close();
}
