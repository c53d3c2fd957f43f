// Stand-in for the maker's notification client library: writes each notification as one JSON
// record (key = the notification's id) on the Kafka topic the notification service reads.
package de.braretix.notificationclient;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.notificationclient.model.Notification;

import java.util.Locale;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

@ParametersAreNonnullByDefault
public class NotificationKafkaProducer implements NotificationProducer {
  public static final String TOPIC = "just.notifications";
  private static final JsonMapper JSON_MAPPER = new JsonMapper();
  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationKafkaProducer.class);

  private final KafkaCleaningProducer<String, String> _producer;

  public NotificationKafkaProducer(KafkaCleaningProducer<String, String> producer) {
    _producer = producer;
  }

  @Override
  public void dispatchNotification(Notification n) {
    ObjectNode node = JSON_MAPPER.createObjectNode()
        .put("id", n.getId().toString())
        .put("tenantId", n.getTenantId().toString())
        .put("appId", n.getAppId())
        .put("type", n.getType().name())
        .put("title", n.getTitle())
        .put("text", n.getText())
        .put("payload", n.getPayload())
        .put("targetId", n.getTargetId())
        .put("createdAt", n.getCreatedAt().toString());
    putLocalized(node.putObject("localizedTitle"), n.getLocalizedTitle());
    putLocalized(node.putObject("localizedText"), n.getLocalizedText());
    n.getReceivers().forEach(node.putArray("receivers")::add);
    String key = n.getId().toString();
    _producer.send(new ProducerRecord<>(TOPIC, key, JSON_MAPPER.writeValueAsString(node)), (m, e) -> {
      if (e != null) {
        LOGGER.error("Could not send notification {} to {}", key, TOPIC, e);
      }
    });
  }

  private static void putLocalized(ObjectNode target, Map<Locale, String> values) {
    values.forEach((locale, value) -> target.put(locale.toLanguageTag(), value));
  }
}
