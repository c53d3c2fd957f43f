// Stand-in for the maker's permission client library: sends to a permission topic and refills it:
// keys of the refilled kind that the server holds but that the refill did not send again are deleted.
package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableList;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.rest.PermissionRequestFailedExeception;

import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
abstract class AbstractPermissionProducer {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPermissionProducer.class);

  private final KafkaCleaningProducer<String, String> _producer;
  private final PermissionOffsetChecker _checker;
  private final Clock _clock;
  /** Keys sent per running refill, by topic. */
  private final List<Map.Entry<String, Set<String>>> _refills = new CopyOnWriteArrayList<>();

  AbstractPermissionProducer(KafkaCleaningProducer<String, String> producer, PermissionOffsetChecker checker, Clock clock) {
    _producer = producer;
    _checker = checker;
    _clock = clock;
  }

  WaitForOffsets send(String topic, String key, @Nullable String value) {
    _refills.stream().filter(r -> r.getKey().equals(topic)).forEach(r -> r.getValue().add(key));
    return new WaitForOffsets(_checker, ImmutableList.of(
        _producer.send(new ProducerRecord<>(topic, null, _clock.millis(), key, value), (m, e) -> {
          if (e != null) {
            LOGGER.error("Could not send {} to {}", key, topic, e);
          }
        })));
  }

  void refill(String topic, Predicate<String> ofKind, Runnable refill) {
    Set<String> existing = new HashSet<>();
    try {
      _producer.flush();
      existing = _checker.consumedKeys(topic).stream().filter(ofKind).collect(Collectors.toSet());
    } catch (PermissionRequestFailedExeception e) {
      LOGGER.error("Refilling {} without deleting stale keys: their list is not available", topic, e);
    }
    Map.Entry<String, Set<String>> sent = Map.entry(topic, ConcurrentHashMap.newKeySet());
    _refills.add(sent);
    try {
      refill.run();
    } finally {
      _refills.remove(sent);
    }
    existing.removeAll(sent.getValue());
    existing.forEach(key -> send(topic, key, null));
    _producer.flush();
    LOGGER.info("Refilled {}: {} sent, {} stale deleted", topic, sent.getValue().size(), existing.size());
  }
}
