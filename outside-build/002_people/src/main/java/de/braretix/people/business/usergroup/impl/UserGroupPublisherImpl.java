/*
 * Publishes user groups and their memberships in two ways: as plain records on Kafka topics, and
 * as items and role replacements through the permission producers. Group data goes as JSON keyed
 * by group id. Memberships go keyed "group@profile" with "true" or "false". Each permission call
 * returns a WaitForOffsets handle, which is either handed to the caller's Consumer or combined
 * into one. publishUserGroupMemberships is the only method that waits on its handles, and only
 * then requests search visibility updates. publishAllUserGroups rebuilds every topic and
 * permission entry from the repository.
 */
package de.braretix.people.business.usergroup.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Sets;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.people.business.usergroup.UserGroupPublisher;
import de.braretix.people.domain.model.ItemType;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.people.domain.usergroup.UserGroupRepository;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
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
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class UserGroupPublisherImpl implements UserGroupPublisher {
  /**
   * Receives one record per profile whose visibility changed, keyed by profile id with an empty
   * value.
   */
  @VisibleForTesting
  static final String VISIBILITIES_TOPIC = "just.search.index.visibilities";

  private static final String USER_GROUP_TOPIC = "just.people.userGroup";
  private static final String USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers";

  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
  private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupPublisherImpl.class);
  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private final UserGroupRepository _userGroupRepository;
  private final PermissionItemProducer _permissionItemProducer;
  private final SingleRoleAssignmentProducer _singleRoleAssignmentProducer;
  /**
   * Number of seconds publishUserGroupMemberships waits for its offsets. It comes from the
   * property, with a default of 10.
   */
  private final int _waitForOffsetsInS;

  @Autowired
  UserGroupPublisherImpl(
      @Qualifier("KAFKA_STRING_PRODUCER") final KafkaCleaningProducer<String, String> kafkaProducer,
      final UserGroupRepository userGroupRepository, final PermissionItemProducer permissionItemProducer,
      final SingleRoleAssignmentProducer singleRoleAssignmentProducer,
      @Value("${just.people.userGroupPublisher.waitForOffsetsInS:10}") final int waitForOffsetsInS) {
    _kafkaProducer = kafkaProducer;
    _userGroupRepository = userGroupRepository;
    _permissionItemProducer = permissionItemProducer;
    _singleRoleAssignmentProducer = singleRoleAssignmentProducer;
    _waitForOffsetsInS = waitForOffsetsInS;
  }

  @Override
  public void publishUserGroup(final UserGroupBO userGroup, final Consumer<WaitForOffsets> offsetsConsumer) {
    sendGroupToKafka(userGroup);
    offsetsConsumer.accept(publishGroupToPermission(userGroup));
  }

  @Override
  public void publishUserGroupDeleted(final UserGroupId deletedUserGroup,
      final ImmutableSet<ProfileId> deletedMembers) {
    // Sends a null value under the group's key, in place of the JSON that sendGroupToKafka writes
    // for live groups.
    sendToKafka(USER_GROUP_TOPIC, deletedUserGroup.asString(), null);
    _permissionItemProducer.publishDeletedItem(deletedUserGroup.asString());
    // Reuses the membership path with nothing to add, so every former member gets a "false" record
    // and its two role replacements deleted. The boolean result is discarded here.
    publishUserGroupMemberships(deletedUserGroup, ImmutableSet.of(), deletedMembers);
  }

  @Override
  @SuppressFBWarnings(
      value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
      justification = "https://github.com/spotbugs/spotbugs/issues/756")
  public WaitForOffsets publishAllUserGroups() {
    // Every lambda below adds into this one builder. build() on the return line ends it, so all
    // adds must have happened before then or Stream.Builder throws IllegalStateException.
    final Stream.Builder<WaitForOffsets> waitForOffsets = Stream.builder();
    _permissionItemProducer.republish(ItemType.USER_GROUP.name(),
        () -> _userGroupRepository.forAllUserGroups(userGroup -> waitForOffsets.add(publishGroupToPermission(userGroup))));
    try (KafkaCleaningProducerState<String> refillState = _kafkaProducer.beginRefill(USER_GROUP_TOPIC)) {
      _userGroupRepository.forAllUserGroups(this::sendGroupToKafka);
      refillState.finishRefill();
    }
    try (KafkaCleaningProducerState<String> refillState = _kafkaProducer.beginRefill(USER_GROUP_MEMBERS_TOPIC)) {
      _userGroupRepository.forAllUserGroupMemberships((userGroup, member) -> sendGroupMembershipToKafka(userGroup, member, true));
      refillState.finishRefill();
    }
    // The cast gives the method reference a Predicate type so that .or can chain the second check.
    // Only roles that are profile roles or user-group roles are republished.
    _singleRoleAssignmentProducer
        .republish(((Predicate<Role>)Role::isProfileRole).or(Role::isUserGroupRole),
            () -> _userGroupRepository.forAllUserGroupMemberships((userGroupId, profileId) -> {
              // Each membership yields the same two replacements that publishUserGroupMemberships
              // adds for a new member.
              waitForOffsets.add(publishProfileVisibility(userGroupId, profileId));
              waitForOffsets.add(publishUserGroupMembership(userGroupId, profileId));
            }));
    _singleRoleAssignmentProducer.republishForItemRoles(ItemType.USER_GROUP.name(), UserGroupRole.getAllUserGroupRoles(),
        () -> _userGroupRepository.forAllUserGroups(group -> {
            final UserGroupId userGroupId = group.getId();
          // Roles are fetched one group at a time. row(userGroupId) maps each Role to the
          // UserGroupRole whose permission role is paired with it in addRoleReplacement.
          final ImmutableTable<UserGroupId, Role, UserGroupRole> userGroupPermissions =
              _userGroupRepository.getUserGroupRoles(ImmutableSet.of(userGroupId));
          userGroupPermissions.row(userGroupId).forEach((final Role role, final UserGroupRole userGroupRole) -> waitForOffsets
              .add(_singleRoleAssignmentProducer.addRoleReplacement(userGroupRole.toPermissionRole(userGroupId), role)));
        }));
    return new WaitForOffsets(waitForOffsets.build());
  }

  @Override
  public boolean publishUserGroupMemberships(final UserGroupId userGroupId,
      final ImmutableSet<ProfileId> membersToAdd, final ImmutableSet<ProfileId> membersToDelete) {
    // Each added member gets a "true" record plus two replacements. Each removed member gets a
    // "false" record plus deletions of the same two role pairs, in the same argument order.
    final Stream.Builder<WaitForOffsets> waitForOffsetsBuilder = Stream.builder();
    membersToAdd.forEach(member -> {
      sendGroupMembershipToKafka(userGroupId, member, true);
      waitForOffsetsBuilder.add(publishUserGroupMembership(userGroupId, member));
      waitForOffsetsBuilder.add(publishProfileVisibility(userGroupId, member));
    });
    membersToDelete.forEach(member -> {
      sendGroupMembershipToKafka(userGroupId, member, false);
      waitForOffsetsBuilder.add(_singleRoleAssignmentProducer
          .deleteRoleReplacement(Role.userGroupRole(userGroupId.getId()), Role.profileRole(member.getId())));
      waitForOffsetsBuilder.add(_singleRoleAssignmentProducer.deleteRoleReplacement(Role.reader(member.asString()),
          Role.read(userGroupId.asString())));
    });
    final WaitForOffsets waitForOffsets = new WaitForOffsets(waitForOffsetsBuilder.build());
    // With the default of 10, this blocks for up to 10 seconds on all collected handles together.
    // On timeout it returns false, and no visibility update is requested.
    final boolean topicProcessed = waitForOffsets.waitForOffsets(Duration.ofSeconds(_waitForOffsetsInS));
    if (!topicProcessed) {
      LOGGER.error("Offsets haven't been processed after {}s."
              + " There might be issues with visibilites."
              + " Consider raising the timeout. Continuing...",
          _waitForOffsetsInS);
      return false;
    }
    // The union sends each profile once even when it appears in both sets. For example, adding {A,
    // B} and deleting {B, C} requests updates for A, B and C.
    requestGlobalSearchProfileVisibilityUpdate(Sets.union(membersToAdd, membersToDelete).immutableCopy());
    return true;
  }

  @Override
  public void requestGlobalSearchProfileVisibilityUpdate(final ImmutableSet<ProfileId> changedProfileVisibilities) {
    // An empty set sends nothing. Each profile is sent to VISIBILITIES_TOPIC, not to the
    // search-index topic of SearchIndexQueueProducer.
    changedProfileVisibilities.forEach(profileId -> {
      sendToKafka(VISIBILITIES_TOPIC, profileId.asString(), "");
    });
  }

  @Override
  public void publishUserGroupRoles(final UserGroupId groupId, final Map<Role, UserGroupRole> userGroupRolesToAdd,
      final Map<Role, UserGroupRole> userGroupRolesToDelete,
      final Consumer<WaitForOffsets> offsetsConsumer) {
    // Additions are processed before deletions. Each handle is handed to the consumer as soon as
    // it is produced, and nothing here waits.
    userGroupRolesToAdd.forEach((role, userGroupRole) -> offsetsConsumer.accept(
        _singleRoleAssignmentProducer.addRoleReplacement(userGroupRole.toPermissionRole(groupId), role)));
    userGroupRolesToDelete.forEach((role, userGroupRole) -> offsetsConsumer.accept(
        _singleRoleAssignmentProducer.deleteRoleReplacement(userGroupRole.toPermissionRole(groupId), role)));
  }

  @Nonnull
  private WaitForOffsets publishProfileVisibility(final UserGroupId userGroupId, final ProfileId p) {
    // The first argument is the profile's reader role and the second is the read role on the
    // group.
    return _singleRoleAssignmentProducer
        .addRoleReplacement(Role.reader(p.asString()), Role.read(userGroupId.asString()));
  }

  @Nonnull
  private WaitForOffsets publishUserGroupMembership(final UserGroupId userGroupId, final ProfileId p) {
    // Links the group role to the profile role, using the raw ids from getId rather than the
    // asString forms.
    return _singleRoleAssignmentProducer
        .addRoleReplacement(Role.userGroupRole(userGroupId.getId()), Role.profileRole(p.getId()));
  }

  @Nonnull
  private WaitForOffsets publishGroupToPermission(final UserGroupBO userGroup) {
    // ALL_TENANT_USERS takes precedence when both flags are set. For a group that is neither
    // all-tenant nor imported, the parameter is null.
    final String parameter = userGroup.isAllTenantUsers() ? "ALL_TENANT_USERS"
        : userGroup.isImported() ? "IMPORTED" : null;
    final String userGroupId = userGroup.getId().asString();
    // The parent is always the tenant id, so this Optional is never empty.
    final Optional<String> parent = Optional.of(userGroup.getTenantId().asString());
    return _permissionItemProducer.publishItem(userGroupId, parent, parameter);
  }

  private void sendGroupMembershipToKafka(final UserGroupId userGroup, final ProfileId member,
      final boolean isMember) {
    // For example, group "g1" and profile "p7" give the key "g1@p7" with the value "true" or
    // "false".
    sendToKafka(USER_GROUP_MEMBERS_TOPIC, String.format("%s@%s", userGroup.asString(), member.asString()),
        String.valueOf(isMember));
  }
  
  private void sendGroupToKafka(final UserGroupBO userGroup) {
    // The record holds four fields: name, groupId, tenantId and isAllTenantUsersGroup. The ids in
    // the body use toString, while the record key uses asString.
    final ObjectNode itemNode = JSON_MAPPER.createObjectNode();
    itemNode.set("name", TextNode.valueOf(userGroup.getName()));
    itemNode.set("groupId", TextNode.valueOf(userGroup.getId().toString()));
    itemNode.set("tenantId", TextNode.valueOf(userGroup.getTenantId().toString()));
    itemNode.set("isAllTenantUsersGroup", BooleanNode.valueOf(userGroup.isAllTenantUsers()));
    try {
      sendToKafka(USER_GROUP_TOPIC, userGroup.getId().asString(), JSON_MAPPER.writeValueAsString(itemNode));
    }
    catch (final JsonProcessingException e) {
      // Wraps the checked JSON exception in an unchecked one, so the lambda callers in
      // publishAllUserGroups can use this method directly.
      throw new IllegalArgumentException(e);
    }
  }

  private void sendToKafka(final String topic, final String itemId, @Nullable final String value) {
    _kafkaProducer.send(new ProducerRecord<>(topic, itemId, value), this::logErrorCallback);
  }

  /**
   * The completion callback for every record sent by this class. Failures are logged with the
   * topic name and are not propagated.
   */
  private void logErrorCallback(final RecordMetadata metadata, @Nullable final Exception exception) {
    if (exception != null) {
      LOGGER.error("Could not publish group to topic " + metadata.topic(), exception);
    }
  }

}
