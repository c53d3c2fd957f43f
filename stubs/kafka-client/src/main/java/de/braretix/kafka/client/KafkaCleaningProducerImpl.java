// Stand-in for the maker's Kafka client library: wraps a Producer, remembers the keys sent to a
// topic during a refill and then tombstones the keys found on the topic that were not re-sent.
package de.braretix.kafka.client;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class KafkaCleaningProducerImpl<K, V> implements KafkaCleaningProducer<K, V> {
  private static final Logger LOGGER = LoggerFactory.getLogger(KafkaCleaningProducerImpl.class);

  private final Producer<K, V> _delegate;
  private final Function<TopicPartition, Consumer<K, V>> _consumerFactory;
  private final Duration _pollTimeout;
  private final List<Refill> _refills = new CopyOnWriteArrayList<>();

  public KafkaCleaningProducerImpl(Producer<K, V> delegate,
                                   Function<TopicPartition, Consumer<K, V>> consumerFactory,
                                   Duration pollTimeout) {
    _delegate = delegate;
    _consumerFactory = consumerFactory;
    _pollTimeout = pollTimeout;
  }

  public KafkaCleaningProducerImpl(Producer<K, V> delegate,
                                   Function<TopicPartition, Consumer<K, V>> consumerFactory) {
    this(delegate, consumerFactory, Duration.ofMillis(100));
  }

  /** A consumer of the partition, in no group, positioned at the partition's start. */
  @Nonnull
  public static Consumer<String, String> createStringConsumer(TopicPartition tp, Properties config) {
    Properties props = new Properties();
    props.putAll(config);
    props.remove(ConsumerConfig.GROUP_ID_CONFIG);
    props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    consumer.assign(Set.of(tp));
    consumer.seekToBeginning(Set.of(tp));
    return consumer;
  }

  @Override
  public KafkaCleaningProducerState<K> beginRefill(String topic) {
    // Records still buffered would otherwise be missing from the keys read below.
    _delegate.flush();
    Set<K> existing = new HashSet<>();
    for (PartitionInfo p : _delegate.partitionsFor(topic)) {
      existing.addAll(readKeys(new TopicPartition(topic, p.partition())));
    }
    Refill refill = new Refill(topic, existing);
    _refills.add(refill);
    LOGGER.debug("Refill of {} started with {} existing keys", topic, existing.size());
    return refill;
  }

  /** Keys whose latest record on the partition is not a tombstone. */
  private Set<K> readKeys(TopicPartition tp) {
    Set<K> keys = new HashSet<>();
    // The factory hands back a consumer assigned to tp, positioned at its start.
    try (Consumer<K, V> consumer = _consumerFactory.apply(tp)) {
      long end = consumer.endOffsets(Set.of(tp)).get(tp);
      while (consumer.position(tp) < end) {
        for (ConsumerRecord<K, V> r : consumer.poll(_pollTimeout)) {
          if (r.offset() >= end) {
            break;
          }
          if (r.value() == null) {
            keys.remove(r.key());
          } else if (r.key() != null) {
            keys.add(r.key());
          }
        }
      }
    }
    return keys;
  }

  private final class Refill implements KafkaCleaningProducerState<K> {
    private final String _topic;
    private final Set<K> _existing;
    private final Set<K> _sent = ConcurrentHashMap.newKeySet();

    private Refill(String topic, Set<K> existing) {
      _topic = topic;
      _existing = existing;
    }

    @Override
    public void finishRefill() {
      _refills.remove(this);
      int deleted = 0;
      for (K key : _existing) {
        if (!_sent.contains(key)) {
          _delegate.send(new ProducerRecord<>(_topic, key, null), (m, e) -> {
            if (e != null) {
              LOGGER.error("Could not send tombstone to {}", _topic, e);
            }
          });
          deleted++;
        }
      }
      _delegate.flush();
      LOGGER.info("Refill of {} finished, {} stale keys deleted", _topic, deleted);
    }

    @Override
    public void close() {
      _refills.remove(this);
    }
  }

  private void track(ProducerRecord<K, V> record) {
    if (record.key() != null) {
      for (Refill refill : _refills) {
        if (refill._topic.equals(record.topic())) {
          refill._sent.add(record.key());
        }
      }
    }
  }

  @Override
  public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
    track(record);
    return _delegate.send(record);
  }

  @Override
  public Future<RecordMetadata> send(ProducerRecord<K, V> record, @Nullable Callback callback) {
    track(record);
    return _delegate.send(record, callback);
  }

  @Override
  public void initTransactions() {
    _delegate.initTransactions();
  }

  @Override
  public void beginTransaction() {
    _delegate.beginTransaction();
  }

  @Override
  public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets,
                                       ConsumerGroupMetadata groupMetadata) {
    _delegate.sendOffsetsToTransaction(offsets, groupMetadata);
  }

  @Override
  public void commitTransaction() {
    _delegate.commitTransaction();
  }

  @Override
  public void abortTransaction() {
    _delegate.abortTransaction();
  }

  @Override
  public void registerMetricForSubscription(KafkaMetric metric) {
    _delegate.registerMetricForSubscription(metric);
  }

  @Override
  public void unregisterMetricFromSubscription(KafkaMetric metric) {
    _delegate.unregisterMetricFromSubscription(metric);
  }

  @Override
  public void flush() {
    _delegate.flush();
  }

  @Override
  public List<PartitionInfo> partitionsFor(String topic) {
    return _delegate.partitionsFor(topic);
  }

  @Override
  public Map<MetricName, ? extends Metric> metrics() {
    return _delegate.metrics();
  }

  @Override
  public Uuid clientInstanceId(Duration timeout) {
    return _delegate.clientInstanceId(timeout);
  }

  @Override
  public void close() {
    _delegate.close();
  }

  @Override
  public void close(Duration timeout) {
    _delegate.close(timeout);
  }
}
