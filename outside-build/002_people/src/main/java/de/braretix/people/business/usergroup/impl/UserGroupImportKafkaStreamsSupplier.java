/*
 * Configures and creates a Kafka Streams instance that imports user groups and their memberships
 * from two topics. get() fills the stream properties from the bootstrap servers and state
 * directory given to the constructor. It then registers both topics as tables, each with a custom
 * key serde and a JSON value serde, and attaches the two processor suppliers to the tables' change
 * streams. The key serdes are stateless enum singletons that convert between domain keys and UTF-8
 * text. Each call to get() returns a new, unstarted KafkaStreams over a freshly built topology.
 */
package de.braretix.people.business.usergroup.impl;

import com.google.common.base.Charsets;

import de.braretix.people.business.usergroup.model.IsMember;
import de.braretix.people.business.usergroup.model.Membership;
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;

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
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.kafka.support.serializer.JsonSerde;

/**
 * Builds the import topology. The group topic and the membership topic are each read as a table,
 * and every change is passed to a processor. Each stream task gets processor instances of its own
 * from the two processor suppliers.
 */
@ParametersAreNonnullByDefault
class UserGroupImportKafkaStreamsSupplier
      implements
      Supplier<KafkaStreams> {

   /**
    * Passed unchanged as the bootstrap servers property of every instance that get() builds.
    */
   private final String _kafkaBootstrapServers;

   /**
    * Local directory where Kafka Streams keeps the state stores that back the two tables.
    */
   private final String _kafkaStreamsStateDir;

   /**
    * Called once per stream task through the method reference in get(). Each call must return a
    * new processor, because an AbstractProcessor keeps the context of the task that initialised
    * it.
    */
   private final Supplier<UserGroupProcessor> _userGroupProcessor;

   private final Supplier<UserGroupMemberProcessor> _userGroupMemberProcessor;

   protected UserGroupImportKafkaStreamsSupplier(
         final String kafkaBootstrapServers,
         final String kafkaStreamsStateDir,
         final Supplier<UserGroupProcessor> userGroupProcessor,
         final Supplier<UserGroupMemberProcessor> userGroupMemberProcessor) {
      _kafkaBootstrapServers = kafkaBootstrapServers;
      _kafkaStreamsStateDir = kafkaStreamsStateDir;
      _userGroupProcessor = userGroupProcessor;
      _userGroupMemberProcessor = userGroupMemberProcessor;
   }

   /**
    * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000. It is used as the automatic commit
    * interval, so between automatic commits the offsets advance on the commits that the processors
    * request through context().commit().
    */
   private static final Long COMMIT_INTERVAL = TimeUnit.HOURS
         .toMillis(1);

   /**
    * Shared JSON serde for the group topic's values; Spring's JsonSerde maps each payload to
    * UserGroupKafkaModel.
    */
   private static final Serde<UserGroupKafkaModel> USER_GROUP_SERDE = new JsonSerde<>(
         UserGroupKafkaModel.class);

   /**
    * Writes a group id as the UTF-8 bytes of asString() and reads it back through
    * UserGroupId.parse, so the two must stay inverse for keys to round-trip. It holds no
    * configuration, so one enum constant serves every task.
    */
   private enum UserGroupIdSerde
         implements
         Serde<UserGroupId> {
      INSTANCE;

      private static final Serializer<UserGroupId> SERIALIZER = new Serializer<>() {

         @Override
         public void configure(
               final Map<String, ?> configs,
               final boolean isKey) {
            // nothing to do
         }

         @Override
         public byte[] serialize(
               final String topic,
               final UserGroupId userGroupId) {
            return userGroupId.asString()
                  .getBytes(Charsets.UTF_8);
         }

         @Override
         public void close() {
            // nothing to do
         }
      };

      private static final Deserializer<UserGroupId> DESERIALIZER =
            new Deserializer<>() {

               @Override
               public void configure(
                     final Map<String, ?> configs,
                     final boolean isKey) {
                  // nothing to do
               }

               @Override
               public UserGroupId deserialize(
                     final String topic,
                     final byte[] data) {
                  return UserGroupId.parse(
                        new String(data, Charsets.UTF_8));
               }

               @Override
               public void close() {
                  // nothing to do
               }
            };

      @Override
      public void configure(
            final Map<String, ?> configs,
            final boolean isKey) {
         // nothing to do
      }

      @Override
      public void close() {
         // nothing to do
      }

      @Override
      public Serializer<UserGroupId> serializer() {
         return SERIALIZER;
      }

      @Override
      public Deserializer<UserGroupId> deserializer() {
         return DESERIALIZER;
      }
   }

   /**
    * Key serde for the membership topic: the key is the text returned by getMembership(), carried
    * as UTF-8 and wrapped back into a Membership when read.
    */
   private enum MembershipSerde
         implements
         Serde<Membership> {
      INSTANCE;

      private static final Serializer<Membership> SERIALIZER =
            new Serializer<>() {

               @Override
               public void configure(
                     final Map<String, ?> configs,
                     final boolean isKey) {
                  // nothing to do
               }

               @Override
               public byte[] serialize(
                     final String topic,
                     final Membership membership) {
                  return membership.getMembership()
                        .getBytes(Charsets.UTF_8);
               }

               @Override
               public void close() {
                  // nothing to do
               }
            };

      private static final Deserializer<Membership> DESERIALIZER =
            new Deserializer<>() {

               @Override
               public void configure(
                     final Map<String, ?> configs,
                     final boolean isKey) {
                  // nothing to do
               }

               @Override
               public Membership deserialize(
                     final String topic,
                     final byte[] data) {
                  return new Membership(
                        new String(data, Charsets.UTF_8));
               }

               @Override
               public void close() {
                  // nothing to do
               }
            };

      @Override
      public void configure(
            final Map<String, ?> configs,
            final boolean isKey) {
         // nothing to do
      }

      @Override
      public void close() {
         // nothing to do
      }

      @Override
      public Serializer<Membership> serializer() {
         return SERIALIZER;
      }

      @Override
      public Deserializer<Membership> deserializer() {
         return DESERIALIZER;
      }
   }

   @Override
   public KafkaStreams get() {
      final Properties config = new Properties();
      // The application id also names the consumer group and the subfolder of the state directory.
      // Changing it therefore makes the import start over from the earliest offsets.
      config.put(
            StreamsConfig.APPLICATION_ID_CONFIG,
            "just.people.userGroupImportProcessor");

      config.put(
            StreamsConfig.BOOTSTRAP_SERVERS_CONFIG,
            _kafkaBootstrapServers);

      // Default extractor for sources that set none; both tables below pass a wall-clock extractor
      // of their own.
      config.put(
            StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG,
            LogAndSkipOnInvalidTimestamp.class);

      config.put(
            StreamsConfig.COMMIT_INTERVAL_MS_CONFIG,
            COMMIT_INTERVAL);

      // A record cache of zero bytes forwards every table update downstream at once instead of
      // merging updates to the same key. The processors therefore see each change, tombstones
      // included.
      config.put(
            StreamsConfig.CACHE_MAX_BYTES_BUFFERING_CONFIG,
            0);

      // Records whose key or value cannot be deserialized are logged and skipped instead of
      // stopping the stream thread.
      config.put(
            StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
            LogAndContinueExceptionHandler.class);

      config.put(
            StreamsConfig.STATE_DIR_CONFIG,
            _kafkaStreamsStateDir);

      final StreamsBuilder builder = new StreamsBuilder();

      // Wall-clock timestamps ignore the record timestamps. EARLIEST makes a group without
      // committed offsets read the topic from its start, so a first run imports every retained
      // group record.
      final KTable<UserGroupId, UserGroupKafkaModel> userGroups = builder.table(
            "just.people.import.userGroup",
            Consumed.with(
                  UserGroupIdSerde.INSTANCE,
                  USER_GROUP_SERDE,
                  new WallclockTimestampExtractor(),
                  Topology.AutoOffsetReset.EARLIEST));
      // Keyed by the membership text. A value marks the pair as a member, and a null value (a
      // tombstone) removes it, as UserGroupMemberProcessor handles it.
      final KTable<Membership, IsMember> userGroupProfiles = builder.table(
            "just.people.import.userGroupMembers",
            Consumed.with(
                  MembershipSerde.INSTANCE,
                  new JsonSerde<>(IsMember.class),
                  new WallclockTimestampExtractor(),
                  Topology.AutoOffsetReset.EARLIEST));

      // toStream turns each table update into a record and passes nulls on for deleted keys.
      userGroups.toStream()
            .process(
                  _userGroupProcessor::get);

      userGroupProfiles.toStream()
            .process(
                  _userGroupMemberProcessor::get);

      return new KafkaStreams(
            builder.build(),
            config);
   }
}
