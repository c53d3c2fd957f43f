// Stand-in for the maker's permission client library: items as records of PermissionTopics.ITEMS.
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PermissionItemKafkaProducer extends AbstractPermissionProducer implements PermissionItemProducer {
  private static final ObjectMapper JSON = new ObjectMapper();

  public PermissionItemKafkaProducer(KafkaCleaningProducer<String, String> producer, PermissionOffsetChecker checker,
                                     Clock clock) {
    super(producer, checker, clock);
  }

  @Override
  public WaitForOffsets publishItem(String itemId, Optional<String> parent, @Nullable String parameter) {
    ObjectNode value = JSON.createObjectNode();
    parent.ifPresent(p -> value.put("parent", p));
    if (parameter != null) {
      value.put("parameter", parameter);
    }
    return send(PermissionTopics.ITEMS, itemId, value.toString());
  }

  @Override
  public WaitForOffsets publishDeletedItem(String itemId) {
    return send(PermissionTopics.ITEMS, itemId, null);
  }

  @Override
  public void republish(String itemType, Runnable refill) {
    refill(PermissionTopics.ITEMS, key -> PermissionTopics.itemType(key).equals(itemType), refill);
  }
}
