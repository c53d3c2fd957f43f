/*
 * Sends search-index requests to the just.people.search.index topic. Each user group or profile id
 * becomes one record keyed by that id with an empty value, so the key alone carries the request.
 * Both public methods go through send, which attaches logErrorCallback. A failed publish is
 * therefore only logged and never reaches the caller.
 */
package de.braretix.people.business.search.impl;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.people.business.search.SearchIndexQueueService;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Publishes the search index events to the kafka topic.
 */
@ParametersAreNonnullByDefault
@Service
public class SearchIndexQueueProducer implements SearchIndexQueueService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SearchIndexQueueProducer.class);
  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private static final String SEARCH_INDEX_TOPIC = "just.people.search.index";

  public SearchIndexQueueProducer(
      @Qualifier("KAFKA_STRING_PRODUCER") final KafkaCleaningProducer<String, String> kafkaProducer) {
    _kafkaProducer = kafkaProducer;
  }

  @Override
  public void queueToIndexVisibilities(final UserGroupId userGroupId) {
    send(SEARCH_INDEX_TOPIC, userGroupId.asString(), "");
  }

  @Override
  public void queueToIndexVisibilities(final Set<ProfileId> profileIds) {
    // Sends one record per profile id in iteration order. An empty set sends nothing.
    profileIds.forEach(profileId -> send(SEARCH_INDEX_TOPIC, profileId.asString(), ""));
  }

  private void send(final String topic, final String itemId, @Nullable final String value) {
    _kafkaProducer.send(new ProducerRecord<>(topic, itemId, value), this::logErrorCallback);
  }

  /**
   * This is the completion callback passed with every record. A non-null exception means that
   * record failed; it is logged with the topic name and not rethrown.
   */
  private void logErrorCallback(final RecordMetadata metadata, @Nullable final Exception exception) {
    if (exception != null) {
      LOGGER.error("Could not publish to topic " + metadata.topic(), exception);
    }
  }
}
