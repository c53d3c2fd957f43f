// Stand-in for the maker's permission client library: records sent to the permission topics,
// waited for until the permission replacement has consumed them.
package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableList;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.rest.PermissionRequestFailedExeception;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class WaitForOffsets {
  private static final Logger LOGGER = LoggerFactory.getLogger(WaitForOffsets.class);
  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

  private final List<Future<RecordMetadata>> _sent;
  @Nullable
  private final PermissionOffsetChecker _checker;

  WaitForOffsets(PermissionOffsetChecker checker, List<Future<RecordMetadata>> sent) {
    _checker = checker;
    _sent = ImmutableList.copyOf(sent);
  }

  /** All the records of the given waits together. */
  public WaitForOffsets(Stream<WaitForOffsets> waits) {
    List<WaitForOffsets> all = waits.collect(ImmutableList.toImmutableList());
    _sent = all.stream().flatMap(w -> w._sent.stream()).collect(ImmutableList.toImmutableList());
    _checker = all.stream().map(w -> w._checker).filter(c -> c != null).findFirst().orElse(null);
  }

  /** Waits up to 30 s. */
  public boolean waitForOffsets() {
    return waitForOffsets(DEFAULT_TIMEOUT);
  }

  /** True once every record is sent and consumed by the permission service; false after the timeout. */
  public boolean waitForOffsets(Duration timeout) {
    long deadline = System.nanoTime() + timeout.toNanos();
    Map<TopicPartition, Long> offsets = new HashMap<>();
    try {
      for (Future<RecordMetadata> sent : _sent) {
        RecordMetadata m = sent.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        if (m.hasOffset()) {
          offsets.merge(new TopicPartition(m.topic(), m.partition()), m.offset(), Math::max);
        }
      }
      while (!offsets.isEmpty() && _checker != null) {
        try {
          if (_checker.hasConsumed(offsets)) {
            return true;
          }
        } catch (PermissionRequestFailedExeception e) {
          LOGGER.debug("Could not ask for consumed offsets", e);
        }
        if (System.nanoTime() > deadline) {
          return false;
        }
        Thread.sleep(50);
      }
      return true;
    } catch (ExecutionException e) {
      LOGGER.error("A permission record could not be sent", e);
      return false;
    } catch (TimeoutException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
