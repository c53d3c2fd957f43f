// Stand-in for the maker's permission client library: role replacements as records of
// PermissionTopics.ROLE_ASSIGNMENTS.
package de.braretix.permission.client.kafka;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.function.Predicate;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SingleRoleAssignmentKafkaProducer extends AbstractPermissionProducer implements SingleRoleAssignmentProducer {
  public SingleRoleAssignmentKafkaProducer(KafkaCleaningProducer<String, String> producer,
                                           PermissionOffsetChecker checker, Clock clock) {
    super(producer, checker, clock);
  }

  @Override
  public WaitForOffsets addRoleReplacement(Role granted, Role holder) {
    return send(PermissionTopics.ROLE_ASSIGNMENTS, PermissionTopics.assignmentKey(granted.asString(), holder.asString()), "true");
  }

  @Override
  public WaitForOffsets deleteRoleReplacement(Role granted, Role holder) {
    return send(PermissionTopics.ROLE_ASSIGNMENTS, PermissionTopics.assignmentKey(granted.asString(), holder.asString()), null);
  }

  @Override
  public void republish(Predicate<Role> granted, Runnable refill) {
    refill(PermissionTopics.ROLE_ASSIGNMENTS, key -> granted.test(Role.create(PermissionTopics.splitAssignmentKey(key)[0])), refill);
  }

  @Override
  public void republishForAllItemRoles(String itemType, Runnable refill) {
    refill(PermissionTopics.ROLE_ASSIGNMENTS, key -> {
      String granted = PermissionTopics.splitAssignmentKey(key)[0];
      int at = granted.indexOf('@');
      return at >= 0 && PermissionTopics.itemType(granted.substring(at + 1)).equals(itemType);
    }, refill);
  }
}
