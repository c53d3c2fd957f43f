/*
 * Declares the Kafka beans: a string producer built from KafkaConfigurationProvider settings, a
 * KafkaAdmin for the configured bootstrap servers, and NewTopic definitions. Spring's KafkaAdmin
 * creates the declared NewTopic beans on the broker at startup, and it is set to make startup fail
 * when the broker cannot be reached. Import, group and membership topics share a compacting
 * factory, while the search index topic uses deletion with the same seven-day timings.
 */
package de.braretix.people.kafka.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerImpl;
import de.braretix.people.kafka.KafkaConfigurationProvider;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaAdmin;

@Configuration
@ParametersAreNonnullByDefault
public class KafkaConfiguration {
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000. It is kept as a string because
     * topic configs take string values.
     */
    private static final String SEVEN_DAYS_IN_MS = "604800000";
    /**
     * Compaction keeps the latest record per key. delete.retention.ms bounds how long delete
     * markers survive, and segment.ms rolls a segment at least weekly so that compaction can reach
     * older records.
     */
    private static final ImmutableMap<String, String> DEFAULT_TOPIC_CONFIG = ImmutableMap.of(
            "delete.retention.ms", SEVEN_DAYS_IN_MS,
            "segment.ms", SEVEN_DAYS_IN_MS,
            "cleanup.policy", "compact"
    );

    /**
     * Spring calls close on the returned producer when the context shuts down.
     */
    @Bean(name = KafkaConfigurationProvider.KAFKA_STRING_PRODUCER, destroyMethod = "close")
    @Nonnull
    public KafkaCleaningProducer<String, String> createStringProducer(final KafkaConfigurationProvider kafkaConfigurationProvider) {
        final Properties props = kafkaConfigurationProvider.producerConfig();
        return new KafkaCleaningProducerImpl<>(
                new ClosingKafkaProducer(props),
                tp -> KafkaCleaningProducerImpl.createStringConsumer(tp, kafkaConfigurationProvider.consumerConfig(null))
        );
    }

    @ParametersAreNonnullByDefault
    static final class ClosingKafkaProducer extends KafkaProducer<String, String> {
        private ClosingKafkaProducer(final Properties properties) {
            super(properties, new StringSerializer(), new StringSerializer());
        }

        @Override
        public void close() {
            super.close(Duration.ofMinutes(1));
        }
    }

    @Nonnull
    @Bean
    public KafkaAdmin admin(@SuppressWarnings("SpringJavaAutowiredMembersInspection") @Value("${kafka.bootstrapServers}") final String bootstrapServers) {
        final Map<String, Object> configs = ImmutableMap.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        final KafkaAdmin admin = new KafkaAdmin(configs);
        // With this flag set, an unreachable broker makes context startup fail instead of being
        // logged while startup continues.
        admin.setFatalIfBrokerNotAvailable(true);
        return admin;
    }

    @Nonnull
    private NewTopic defaultTopicFactory(final String name, final int partitions) {
        // Replication factor 1 keeps a single copy of each partition; the caller chooses the
        // partition count.
        final NewTopic topic = new NewTopic(name, partitions, (short) 1);
        return topic.configs(DEFAULT_TOPIC_CONFIG);
    }

    @Nonnull
    @Bean
    public NewTopic userGroupImportTopic() {
        return defaultTopicFactory(KafkaConfigurationProvider.GROUP_IMPORT_TOPIC, 1);
    }

    @Nonnull
    @Bean
    public NewTopic userGroupMembersImportTopic() {
        return defaultTopicFactory(KafkaConfigurationProvider.MEMBERSHIP_IMPORT_TOPIC, 1);
    }

    @Nonnull
    @Bean
    public NewTopic searchIndexTopic() {
        // Built inline rather than through defaultTopicFactory because it needs cleanup.policy
        // delete. Its records expire by retention instead of being compacted down to the latest
        // value per key.
        final NewTopic topic = new NewTopic("just.people.search.index", 1, (short) 1);
        final ImmutableMap<String, String> config = ImmutableMap.of(
                "delete.retention.ms", SEVEN_DAYS_IN_MS,
                "segment.ms", SEVEN_DAYS_IN_MS,
                "cleanup.policy", "delete"
        );
        return topic.configs(config);
    }

    /**
     * Compacted topic for publishing user group state.
     */
    @Nonnull
    @Bean
    public NewTopic userGroupTopic() {
        // Five partitions, against one for the import topics; records that share a key still land
        // on one partition, which keeps their order.
        return defaultTopicFactory(KafkaConfigurationProvider.GROUP_TOPIC, 5);
    }

    /**
     * Compacted topic for publishing user group memberships.
     */
    @Nonnull
    @Bean
    public NewTopic userGroupMembersTopic() {
        return defaultTopicFactory(KafkaConfigurationProvider.MEMBERSHIP_TOPIC, 5);
    }
}
