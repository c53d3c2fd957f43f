/*
 * Gives the AbstractProcessorServiceImpl base a supplier for a Kafka Streams application. That
 * application reads the profile attribute config topic from its earliest offset and feeds each
 * record into the shared ProfileAttributeConfigProcessor bean. The random suffix on the
 * application id makes each build a new consumer group with no committed offsets. Because of that,
 * the topic is read from the start each time, and the processor's in-memory configuration is
 * rebuilt. The @Profile annotation keeps this service out of the "test" profile.
 */
package de.braretix.people.business.profile.impl;

import de.braretix.people.business.AbstractProcessorServiceImpl;
import de.braretix.people.business.profile.model.ProfileAttributeConfigKafkaModel;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Service;

/**
 * This service initiate a kafka streams processor that updates the
 * internal state of a {@link ProfileAttributeConfigProcessor} instance with
 * corresponding profile attribute config messages.
 */
@Service
@ParametersAreNonnullByDefault
@Profile("!test")
public class ProfileAttributeConfigProcessorServiceImpl extends AbstractProcessorServiceImpl {

    /**
     * Equals 3,600,000 ms, which is one hour between offset commits.
     */
    private static final Long COMMIT_INTERVAL = TimeUnit.HOURS.toMillis(1);

    @Autowired
    ProfileAttributeConfigProcessorServiceImpl(
        @Value("${kafka.bootstrapServers}") final String kafkaBootstrapServers,
        @Value("${kafka.streams.stateDir}") final String stateDir,
        final ProfileAttributeConfigProcessor processor) {
        // Passing a lambda means the KafkaStreams instance is built only when the base class calls
        // the supplier, not in this constructor.
        super(() -> getKafkaStreams(kafkaBootstrapServers, stateDir, processor));
    }

    @Nonnull
    static KafkaStreams getKafkaStreams(final String kafkaBootstrapServers,
        final String stateDir,
        final ProfileAttributeConfigProcessor processor) {
        final Properties config = new Properties();
        // The application id also acts as the consumer group id, so a fresh UUID on each call
        // means earlier offsets are never reused.
        config.put("application.id", "just.people.profileAttributConfigProcessor" + UUID.randomUUID().toString());
        config.put("default.key.serde", Serdes.String().getClass());

        config.put("bootstrap.servers", kafkaBootstrapServers);
        // For this topic, the WallclockTimestampExtractor passed to Consumed below takes
        // precedence over this default.
        config.put("default.timestamp.extractor", LogAndSkipOnInvalidTimestamp.class);
        config.put("commit.interval.ms", COMMIT_INTERVAL);
        // A buffer of zero bytes forwards each record downstream straight away instead of merging
        // updates in a cache.
        config.put("cache.max.bytes.buffering", 0); // no caching inside Kafka Streams
        // Records that fail JSON deserialization are logged and skipped instead of stopping the
        // stream.
        config.put("default.deserialization.exception.handler", LogAndContinueExceptionHandler.class);
        config.put(StreamsConfig.STATE_DIR_CONFIG, stateDir);

        final StreamsBuilder builder = new StreamsBuilder();
        final KStream<String, ProfileAttributeConfigKafkaModel[]> configStream = builder.stream(
            "just.persons.profileAttributesConfig",
            Consumed.with(
                Serdes.String(),
                new JsonSerde<>(ProfileAttributeConfigKafkaModel[].class),
                new WallclockTimestampExtractor(),
                Topology.AutoOffsetReset.EARLIEST
            ));

        // The supplier returns the Spring bean itself, so incoming records update the same
        // instance that other beans read from.
        configStream.process(() -> processor);

        // The streams instance is only created here; starting it is left to the caller.
        return new KafkaStreams(builder.build(), config);
    }
}
