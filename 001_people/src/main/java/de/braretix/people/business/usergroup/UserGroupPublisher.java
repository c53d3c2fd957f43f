/*
 * Publishes user groups, their memberships and their roles to Kafka topics and to the permission
 * producers. Groups go to the group topic as JSON keyed by group id, and memberships go to the
 * membership topic keyed by group and profile with a "true" or "false" value. Role changes go
 * through SingleRoleAssignmentProducer, whose WaitForOffsets results are either waited on here or
 * handed to a caller's consumer. The incremental methods publish single changes, while the event
 * listener rebuilds everything from the repositories.
 */
package de.braretix.people.business.usergroup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent;
import de.braretix.people.business.usergroup.model.UserGroup;
import de.braretix.people.model.ItemType;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.UserGroupId;
import de.braretix.people.model.UserGroupRole;
import de.braretix.people.kafka.KafkaConfigurationProvider;
import de.braretix.people.persistence.UserGroupMemberRepository;
import de.braretix.people.persistence.UserGroupRepository;
import de.braretix.people.persistence.UserGroupRoleRepository;
import de.braretix.people.persistence.model.DbUserGroup;
import de.braretix.people.persistence.model.DbUserGroupRole;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.BooleanNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

@ParametersAreNonnullByDefault
@Service
public class UserGroupPublisher {
  private static final JsonMapper JSON_MAPPER = new JsonMapper();
  private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupPublisher.class);

  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private final UserGroupRepository _userGroupRepository;
  private final UserGroupMemberRepository _userGroupMemberRepository;
  private final UserGroupRoleRepository _userGroupRoleRepository;
  private final PermissionItemProducer _permissionItemProducer;
  private final SingleRoleAssignmentProducer _singleRoleAssignmentProducer;
  /**
   * Timeout in seconds for the combined offset wait in publishUserGroupMemberships; it comes from
   * configuration and defaults to 10.
   */
  private final int _waitForOffsetsInS;

  @Autowired
  UserGroupPublisher(
      @Qualifier(value = KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) KafkaCleaningProducer<String, String> kafkaProducer,
      UserGroupRepository userGroupRepository,
      UserGroupMemberRepository userGroupMemberRepository,
      UserGroupRoleRepository userGroupRoleRepository,
      PermissionItemProducer permissionItemProducer,
      SingleRoleAssignmentProducer singleRoleAssignmentProducer,
      @Value("${just.people.userGroupPublisher.waitForOffsetsInS:10}") int waitForOffsetsInS) {
    _kafkaProducer = kafkaProducer;
    _userGroupRepository = userGroupRepository;
    _userGroupMemberRepository = userGroupMemberRepository;
    _userGroupRoleRepository = userGroupRoleRepository;
    _permissionItemProducer = permissionItemProducer;
    _singleRoleAssignmentProducer = singleRoleAssignmentProducer;
    _waitForOffsetsInS = waitForOffsetsInS;
  }

  /**
   * Publishes a user group.
   *
   * The group is sent to kafka and then published to permission.
   *
   * @param userGroup the group to publish
   * @param offsetsConsumer receives the offsets of the publication to permission
   */
  public void publishUserGroup(UserGroup userGroup, Consumer<WaitForOffsets> offsetsConsumer) {
    // The Kafka record is sent before the permission item. Send errors go to logErrorCallback
    // rather than being thrown, so the permission publish still runs.
    sendGroupToKafka(userGroup);

    // Only the permission item's offsets reach the caller; nothing here waits on the Kafka send.
    offsetsConsumer.accept(publishGroupToPermission(userGroup));
  }

  /**
   * Sends a deletion record for the group, removes its permission item, then removes every given
   * member with no additions. That last call blocks for up to the timeout, and its boolean result
   * is ignored here.
   */
  public void publishUserGroupDeleted(UserGroupId deletedUserGroup, Set<ProfileId> deletedMembers) {
    // A null value is the Kafka convention for a deletion record (tombstone) under this key.
    sendToKafka(KafkaConfigurationProvider.GROUP_TOPIC, deletedUserGroup.asString(), null);

    _permissionItemProducer.publishDeletedItem(deletedUserGroup.asString());

    publishUserGroupMemberships(deletedUserGroup, ImmutableSet.of(), deletedMembers);
  }

  /**
   * Rebuilds all published state in five phases: permission items, the group topic, the membership
   * topic, membership role assignments and group role assignments. It runs asynchronously in one
   * transaction that wraps all repository streaming.
   */
  @Transactional
  @Async
  @EventListener
  public void onInternalPublishAllUserGroupsEvent(InternalPublishAllUsergroupsEvent event) throws InterruptedException {
    LOGGER.info("Republishing user group items to permission...");
    // Each group is republished as a permission item whose parent is its tenant.
    _permissionItemProducer.republish(ItemType.USER_GROUP.name(), () -> {
      forAllUserGroups(this::publishGroupToPermission);
    });

    LOGGER.info("Republishing user groups to kafka...");
    // Each Kafka phase is bracketed by beginRefill and finishRefill. finishRefill runs only if
    // every group was sent, and try-with-resources closes the state even when a send throws.
    try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(KafkaConfigurationProvider.GROUP_TOPIC)) {
      forAllUserGroups(this::sendGroupToKafka);
      state.finishRefill();
    }

    LOGGER.info("Republishing user group memberships to kafka...");
    try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(KafkaConfigurationProvider.MEMBERSHIP_TOPIC)) {
      // The repository holds only current memberships, so every one is written with value "true".
      forAllUserGroupMemberships((userGroupId, profileId) -> sendGroupMembershipToKafka(userGroupId, profileId, true));
      state.finishRefill();
    }

    LOGGER.info("Publishing profile visibilities and group memberships to permission...");
    // The filter covers profile reader roles and user group roles. These are the two kinds of
    // assignment that each membership produces in the callback below.
    _singleRoleAssignmentProducer.republish(isProfileReaderRole().or(Role::isUserGroupRole), () -> {
      forAllUserGroupMemberships((userGroupId, profileId) -> {
        publishProfileVisibility(userGroupId, profileId);
        publishUserGroupMembership(userGroupId, profileId);
      });
    });

    LOGGER.info("Publishing group permissions...");
    // For each group, each stored role gets the same replacement pair that publishUserGroupRoles
    // adds: the group-scoped permission role with the stored role.
    _singleRoleAssignmentProducer.republishForAllItemRoles(ItemType.USER_GROUP.name(), () -> {
      forAllUserGroups(userGroup -> {
        UserGroupId userGroupId = userGroup.getId();
        Map<Role, UserGroupRole> userGroupPermissions = getUserGroupRoles(userGroupId);
        userGroupPermissions.forEach((role, userGroupRole) -> {
          _singleRoleAssignmentProducer.addRoleReplacement(
              userGroupRole.toPermissionRole(userGroupId),
              role
          );
        });
      });
    });
  }

  /**
   * Publishes group memberships to kafka and permission.
   *
   * This call blocks until the offsets of all published role assignments have been processed.
   * If this times out, an error is logged and false is returned.
   *
   * @param userGroupId the group id
   * @param membersToAdd members to add
   * @param membersToDelete members to remove
   * @return true if the offsets have been processed in time
   */
  public boolean publishUserGroupMemberships(UserGroupId userGroupId,
                                             Set<ProfileId> membersToAdd,
                                             Set<ProfileId> membersToDelete) {
    // Collects every role-assignment WaitForOffsets so that one combined wait can follow. Kafka
    // sends are not part of the wait.
    Stream.Builder<WaitForOffsets> waitForOffsetsBuilder = Stream.builder();
    membersToAdd.forEach(member -> {
      // Each added member gets a "true" membership record, a membership role pair (group role with
      // profile role) and a visibility pair (profile reader with read on the group).
      sendGroupMembershipToKafka(userGroupId, member, true);

      waitForOffsetsBuilder.add(publishUserGroupMembership(userGroupId, member));
      waitForOffsetsBuilder.add(publishProfileVisibility(userGroupId, member));
    });
    membersToDelete.forEach(member -> {
      sendGroupMembershipToKafka(userGroupId, member, false);

      // Deletions use exactly the role pairs that publishUserGroupMembership and
      // publishProfileVisibility add, so each removal undoes one of those assignments.
      waitForOffsetsBuilder
          .add(_singleRoleAssignmentProducer.deleteRoleReplacement(Role.userGroupRole(userGroupId.getId()),
                                                                   Role.profileRole(member.getId())));
      waitForOffsetsBuilder
          .add(_singleRoleAssignmentProducer.deleteRoleReplacement(Role.reader(member.asString()),
                                                                   Role.read(userGroupId.asString())));
    });

    // A single wait covers all entries and is bounded once by _waitForOffsetsInS, for example 10
    // seconds in total rather than per entry.
    final WaitForOffsets waitForOffsets = new WaitForOffsets(waitForOffsetsBuilder.build());
    final boolean topicProcessed = waitForOffsets
        .waitForOffsets(Duration.ofSeconds(_waitForOffsetsInS));
    // A timeout is logged and reported as false, not thrown. Records and assignments already sent
    // stay in place.
    if (!topicProcessed) {
      LOGGER.error(
          "Offsets haven't been processed after {}s. There might be issues with visibilites. Consider raising the timeout. Continuing...",
          _waitForOffsetsInS);
      return false;
    }
    return true;
  }

  /**
   * Nothing is waited on here. Each result goes straight to offsetsConsumer, with all additions
   * handed over before all deletions.
   */
  public void publishUserGroupRoles(UserGroupId groupId,
                                    Map<Role, UserGroupRole> userGroupRolesToAdd,
                                    Map<Role, UserGroupRole> userGroupRolesToDelete,
                                    Consumer<WaitForOffsets> offsetsConsumer) {
    userGroupRolesToAdd.forEach((role, groupRole) -> {
      offsetsConsumer
          .accept(_singleRoleAssignmentProducer.addRoleReplacement(groupRole.toPermissionRole(groupId), role));
    });
    userGroupRolesToDelete.forEach((role, userGroupRole) -> {
      offsetsConsumer
          .accept(_singleRoleAssignmentProducer
                      .deleteRoleReplacement(userGroupRole.toPermissionRole(groupId), role)
          );
    });
  }

  @Nonnull
  private WaitForOffsets publishProfileVisibility(UserGroupId userGroupId, ProfileId p) {
    return _singleRoleAssignmentProducer.addRoleReplacement(Role.reader(p.asString()),
                                                            Role.read(userGroupId.asString()));
  }

  @Nonnull
  private WaitForOffsets publishUserGroupMembership(UserGroupId userGroupId,
                                                    ProfileId p) {
    // Pairs the group's role with the profile's role, both built from raw ids via getId().
    return _singleRoleAssignmentProducer.addRoleReplacement(Role.userGroupRole(userGroupId.getId()),
                                                            Role.profileRole(p.getId()));
  }

  @Nonnull
  private WaitForOffsets publishGroupToPermission(UserGroup userGroup) {
    // ALL_TENANT_USERS wins when both flags are set. A group that is neither publishes a null
    // parameter.
    String parameter =
        userGroup.isAllTenantUsers() ? "ALL_TENANT_USERS" :
            userGroup.isImported() ? "IMPORTED" :
                null;
    String userGroupId = userGroup.getId().asString();
    // The parent is always present and is always the group's tenant.
    Optional<String> parent = Optional.of(userGroup.getTenantId().asString());
    return _permissionItemProducer.publishItem(
        userGroupId, parent, parameter
    );
  }

  private void sendGroupMembershipToKafka(UserGroupId userGroup, ProfileId member, boolean isMember) {
    sendToKafka(
        KafkaConfigurationProvider.MEMBERSHIP_TOPIC,
        String.format("%s@%s", userGroup.asString(), member.asString()),
        String.valueOf(isMember)
    );
  }

  private void sendGroupToKafka(UserGroup userGroup) {
    // The JSON fields use toString() on the ids, while the record key uses asString().
    ObjectNode itemNode = JSON_MAPPER.createObjectNode();
    itemNode.set("name", StringNode.valueOf(userGroup.getName()));
    itemNode.set("groupId", StringNode.valueOf(userGroup.getId().toString()));
    itemNode.set("tenantId", StringNode.valueOf(userGroup.getTenantId().toString()));
    itemNode.set("isAllTenantUsersGroup", BooleanNode.valueOf(userGroup.isAllTenantUsers()));
    try {
      sendToKafka(KafkaConfigurationProvider.GROUP_TOPIC, userGroup.getId().asString(), JSON_MAPPER.writeValueAsString(itemNode));
    } catch (JacksonException e) {
      // A serialization failure becomes unchecked. During a refill it stops the loop before
      // finishRefill is reached.
      throw new IllegalArgumentException(e);
    }
  }

  private void sendToKafka(String topic, String itemId, @Nullable String value) {
    // Every send registers logErrorCallback, so delivery failures are logged but never rethrown to
    // callers.
    _kafkaProducer.send(new ProducerRecord<>(topic, itemId, value), this::logErrorCallback);
  }

  private void logErrorCallback(RecordMetadata metadata,
                                @Nullable Exception exception) {
    if (exception != null) {
      LOGGER.error("Could not publish group to topic " + metadata.topic(), exception);
    }
  }

  private void forAllUserGroups(Consumer<UserGroup> userGroupConsumer) {
    _userGroupRepository.streamAll()
                        .forEach(dbUserGroup -> {
                          // Each row is converted to the domain UserGroup before the consumer sees
                          // it.
                          userGroupConsumer.accept(DbUserGroup.Companion.toUserGroup(dbUserGroup));
                        });
  }

  private void forAllUserGroupMemberships(BiConsumer<UserGroupId, ProfileId> membershipConsumer) {
    _userGroupMemberRepository.streamAll().forEach(userGroupMember -> {
      // The raw ids from each member row are wrapped in UserGroupId and ProfileId.
      membershipConsumer
          .accept(new UserGroupId(userGroupMember.getUserGroupId()),
                  new ProfileId(userGroupMember.getProfileId()));
    });
  }

  @Nonnull
  private Map<Role, UserGroupRole> getUserGroupRoles(UserGroupId userGroupId) {
    // The map is keyed by Role with the stored UserGroupRole as value. Collectors.toMap throws
    // IllegalStateException if two rows produce the same Role.
    return _userGroupRoleRepository.findAllByUserGroupIdIn(ImmutableSet.of(userGroupId.getId()))
                                   .stream()
                                   .collect(Collectors.toMap(userGroupRole -> Role.create(userGroupRole
                                                                                              .getRole()),
                                                             DbUserGroupRole::getUserGroupRole
                                   ));
  }

  @VisibleForTesting
  static Predicate<Role> isProfileReaderRole() {
    // Matches by exact, case-sensitive prefix, so a role whose asString() is "READER@PROFILE,42"
    // matches.
    return role -> role.asString().startsWith("READER@PROFILE,");
  }
}
