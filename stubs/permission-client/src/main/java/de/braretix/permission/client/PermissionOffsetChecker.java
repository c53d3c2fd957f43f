// Stand-in for the maker's permission client library: asks the permission replacement how far it
// has consumed the permission topics, and which keys it holds from them.
package de.braretix.permission.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.rest.JustPermissionRequestConnector;

import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.TopicPartition;

@ParametersAreNonnullByDefault
public class PermissionOffsetChecker {
  private final JustPermissionRequestConnector _connector;

  public PermissionOffsetChecker(JustPermissionRequestConnector connector) {
    _connector = connector;
  }

  /** True when the server has consumed, on each partition, the record at the given offset. */
  public boolean hasConsumed(Map<TopicPartition, Long> offsets) {
    ImmutableMap<TopicPartition, Long> consumed = _connector.consumedOffsets();
    return offsets.entrySet().stream().allMatch(e -> consumed.getOrDefault(e.getKey(), 0L) > e.getValue());
  }

  /** The keys the server holds from the topic, after it has consumed the topic up to its current end. */
  public ImmutableSet<String> consumedKeys(String topic) {
    return _connector.consumedKeys(topic);
  }
}
