/*
 * At Spring startup, deletes leftover Kafka topics whose names begin with one of a fixed set of
 * prefixes. The constructor stores the broker address from the kafka.bootstrapServers property.
 * afterPropertiesSet then opens a short-lived admin client on that address, lists topic names and
 * keeps those whose lowercased name starts with a prefix. It deletes the kept topics and logs
 * listing or deletion failures instead of throwing them, so startup continues.
 */
package de.braretix.people.kafka.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicListing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class KafkaTopicCleanupService implements InitializingBean {

  /**
   * In seconds; used when waiting for the topic listing.
   */
  public static final int LISTING_TIMEOUT = 10;

  private static final Logger LOG =
      LoggerFactory.getLogger(KafkaTopicCleanupService.class);

  /**
   * Prefixes, not full names. Listed topic names are lowercased before matching, so entries here
   * must be lowercase. The "just.people.groups" prefix also covers "just.people.groups.members".
   */
  private static final List<String> TOPICS_TO_CLEANUP =
      List.of(
          "just.people.profileprocessor-",
          "just.people.groups",
          "just.people.groups.members");

  @Autowired
  public KafkaAdmin _admin;

  private final String _bootstrapServers;

  public KafkaTopicCleanupService(
      @Value("${kafka.bootstrapServers}")
      final String bootstrapServers) {
    _bootstrapServers = bootstrapServers;
  }

  @Override
  @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE",
      justification = "https://github.com/spotbugs/spotbugs/issues/756")
  public void afterPropertiesSet() {
    // Only the bootstrap address is set; every other admin setting keeps the Kafka client default.
    final Map<String, Object> config = Map.of(
        AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers);
    // try-with-resources closes the admin client after this single use.
    try (final AdminClient adminClient = KafkaAdminClient.create(config)) {
      final ListTopicsResult result = adminClient.listTopics();
      // Waits at most LISTING_TIMEOUT seconds for the listing, and by default listTopics leaves
      // out internal topics. Example: "Just.People.Groups.Members" lowercases to
      // "just.people.groups.members", which starts with "just.people.groups", so the original
      // mixed-case name is kept.
      final List<String> topicsToDelete = result.listings()
          .get(LISTING_TIMEOUT, TimeUnit.SECONDS)
          .stream()
          .map(TopicListing::name)
          // match case-insensitively but keep the real topic name for deletion
          .filter(s -> TOPICS_TO_CLEANUP.stream()
              .anyMatch(s.toLowerCase(Locale.ENGLISH)::startsWith))
          .collect(Collectors.toList());
      // Nothing is requested from the broker when no topic matches.
      if (!topicsToDelete.isEmpty()) {
        LOG.info("Will delete the following old topics:");
        topicsToDelete.forEach(LOG::info);
        // Blocks until every deletion finishes, reusing the same ten-second limit; if any single
        // topic fails, the failure surfaces as an ExecutionException from all().
        adminClient.deleteTopics(topicsToDelete).all().get(LISTING_TIMEOUT, TimeUnit.SECONDS);
        LOG.info("Topics deleted successfully");
      }
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      // Only these three exceptions are caught; any other, such as a runtime exception while
      // creating the client, propagates and fails bean initialisation.
      LOG.error("Error when trying to delete old topics", e);
    }
  }

}
