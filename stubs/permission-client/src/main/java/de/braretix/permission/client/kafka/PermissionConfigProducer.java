// Stand-in for the maker's permission client library: publishes a service's permission config
// (item type -> rules JSON) to PermissionTopics.CONFIG once the application context is set up.
package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;

@ParametersAreNonnullByDefault
public abstract class PermissionConfigProducer implements SmartInitializingSingleton {
  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionConfigProducer.class);

  @Nullable
  private final Producer<String, String> _producer;

  protected PermissionConfigProducer(@Nullable Producer<String, String> producer) {
    _producer = producer;
  }

  public abstract ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException;

  @Override
  public void afterSingletonsInstantiated() {
    publishConfig();
  }

  /** Sends one record per item type; without a producer nothing is published. */
  public void publishConfig() {
    if (_producer == null) {
      LOGGER.warn("No Kafka producer: permission config not published");
      return;
    }
    try {
      getConfig().forEach((itemType, config) -> _producer.send(new ProducerRecord<>(PermissionTopics.CONFIG, itemType, config),
          (m, e) -> {
            if (e != null) {
              LOGGER.error("Could not publish the permission config of {}", itemType, e);
            }
          }));
      _producer.flush();
    } catch (PermissionConfigNotAvailableException e) {
      LOGGER.error("Permission config not published", e);
    }
  }
}
