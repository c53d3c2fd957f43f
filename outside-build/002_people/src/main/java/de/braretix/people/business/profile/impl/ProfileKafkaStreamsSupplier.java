/*
 * Reads three topics as tables keyed by ProfileId, for profiles, dynamic attributes and tenant
 * ids. It left-joins profiles with attributes into a builder, then with tenant ids into a finished
 * model, and passes each change of the joined table to a ProfileProcessor. The application id is
 * fixed, so committed offsets and local state in the state directory carry over between runs. Keys
 * travel as the UTF-8 text of ProfileId, written and read by the nested serde.
 */
package de.braretix.people.business.profile.impl;

import static org.apache.kafka.streams.Topology.AutoOffsetReset.EARLIEST;

import com.google.common.base.Charsets;

import de.braretix.people.business.profile.model.DeletableProfile;
import de.braretix.people.business.profile.model.ProfileKafkaModel.ProfileKafkaModelBuilder;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.DynamicProfileFields;
import de.braretix.people.domain.model.profile.ProfileId;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.kafka.support.serializer.JsonSerde;

/**
 * Supplies a Kafka Streams topology that joins stored profiles with their attributes and tenant
 * ids and hands each result to the ProfileProcessor of its stream task.
 */
@ParametersAreNonnullByDefault
class ProfileKafkaStreamsSupplier implements Supplier<KafkaStreams> {

    /**
     * One hour, which is 3,600,000 ms between commits.
     */
    private static final Long COMMIT_INTERVAL = TimeUnit.HOURS.toMillis(1);

    /**
     * Spring JsonSerde instances that turn the JSON values of each topic into these types. They
     * are static and shared by every KafkaStreams that this supplier builds.
     */
    private static final Serde<DeletableProfile> PROFILE_SERDE = new JsonSerde<>(
        DeletableProfile.class);

    private static final Serde<DynamicProfileFields> PROFILE_FIELDS_SERDE = new JsonSerde<>(
        DynamicProfileFields.class);

    private static final Serde<TenantId[]> TENANT_IDS_SERDE = new JsonSerde<>(
        TenantId[].class);

    /**
     * Called through a method reference each time Kafka Streams asks for a processor, so whether
     * tasks share one instance depends on this supplier.
     */
    private final Supplier<ProfileProcessor> _profileProcessor;

    private final String _kafkaBootstrapServers;

    private final String _kafkaStreamsStateDir;

    protected ProfileKafkaStreamsSupplier(final String kafkaBootstrapServers,
        final String kafkaStreamsStateDir,
        final Supplier<ProfileProcessor> profileProcessor) {
        _kafkaBootstrapServers= kafkaBootstrapServers;
        _profileProcessor = profileProcessor;
        _kafkaStreamsStateDir = kafkaStreamsStateDir;
    }

    @Override
    public KafkaStreams get() {
        final Properties config = new Properties();
        // Because this id is fixed, restarts join the same consumer group and resume from
        // committed offsets. EARLIEST applies only when no offset has been committed.
        config.put(StreamsConfig.APPLICATION_ID_CONFIG,
            "just.people.ProfileProcessorV2");
        config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG,
            _kafkaBootstrapServers);
        config.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG,
            LogAndSkipOnInvalidTimestamp.class);
        config.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, COMMIT_INTERVAL);
        // With caching off, each join update is forwarded to the processor rather than merged with
        // later ones.
        config.put(StreamsConfig.CACHE_MAX_BYTES_BUFFERING_CONFIG, 0); // no caching inside Kafka Streams
        config.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
            LogAndContinueExceptionHandler.class);
        config.put(StreamsConfig.STATE_DIR_CONFIG, _kafkaStreamsStateDir);

        final StreamsBuilder builder = new StreamsBuilder();

        // load all stored profiles
        final KTable<ProfileId, DeletableProfile> profileTable = builder.table("just.persons",
            Consumed.with(ProfileIdSerde.INSTANCE, PROFILE_SERDE,
                new WallclockTimestampExtractor(), EARLIEST));

        // load profile attributes
        final KTable<ProfileId, DynamicProfileFields> fieldsTable =
            builder.table("just.persons.profileAttributes",
                Consumed.with(ProfileIdSerde.INSTANCE, PROFILE_FIELDS_SERDE,
                    new WallclockTimestampExtractor(), EARLIEST));

        // Table of tenant id arrays per profile, used as the right side of the second join.
        final KTable<ProfileId, TenantId[]> tenantIdTable =
            builder.table("just.persons.tenantIds", Consumed.with(ProfileIdSerde.INSTANCE, TENANT_IDS_SERDE,
                new WallclockTimestampExtractor(), EARLIEST));

        // Left joins mean a profile with no fields or no tenant ids still produces output, with
        // null on the missing side. Attribute or tenant records that have no profile produce
        // nothing. An update to any of the three tables emits the joined row again, and profiles
        // flagged as deleted still pass through with that flag.
        profileTable
            .leftJoin(fieldsTable,
                (profile, fields) -> new ProfileKafkaModelBuilder(profile,
                    fields, profile.isDeleted()))
            .leftJoin(tenantIdTable,
                (profileKafkaModelBuilder, tenantIds) -> profileKafkaModelBuilder
                    .withTenantIds(tenantIds)
                    .build())
            .toStream().process(_profileProcessor::get);

        // The instance is built but not started here.
        return new KafkaStreams(builder.build(), config);
    }

    /**
     * Stateless singleton serde, so configure and close have nothing to do. The same serializer
     * and deserializer objects are returned every time.
     */
    private enum ProfileIdSerde implements Serde<ProfileId> {
        INSTANCE;

        private static final Serializer<ProfileId> SERIALIZER =
            new Serializer<ProfileId>() {
                @Override
                public void configure(final Map<String, ?> configs,
                    final boolean isKey) {
                }

                @Override
                public byte[] serialize(final String topic,
                    final ProfileId profileId) {
                    // The round trip depends on ProfileId.parse accepting exactly the text that
                    // toString writes.
                    return profileId.toString().getBytes(Charsets.UTF_8);
                }

                @Override
                public void close() {
                }
            };

        private static final Deserializer<ProfileId> DESERIALIZER =
            new Deserializer<ProfileId>() {
                @Override
                public void configure(final Map<String, ?> configs,
                    final boolean isKey) {
                }

                @Override
                public ProfileId deserialize(final String topic,
                    final byte[] data) {
                    // A key that ProfileId.parse cannot read fails here, and the configured
                    // LogAndContinueExceptionHandler then logs and skips that record.
                    return ProfileId.parse(new String(data, Charsets.UTF_8));
                }

                @Override
                public void close() {
                }
            };

        @Override
        public void configure(final Map<String, ?> configs,
            final boolean isKey) {
        }

        @Override
        public void close() {
        }

        @Override
        public Serializer<ProfileId> serializer() {
            return SERIALIZER;
        }

        @Override
        public Deserializer<ProfileId> deserializer() {
            return DESERIALIZER;
        }
    }

}
