/*
 * Contract for publishing user-group changes: whole groups, deletions together with their former
 * members, membership deltas, role deltas and profile visibility update requests. Methods that
 * take a Consumer of WaitForOffsets hand the offsets to the caller's consumer instead of returning
 * them.
 */
package de.braretix.people.business.usergroup;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupPublisher
{
    void publishUserGroup(UserGroupBO userGroupWithMembers, Consumer<WaitForOffsets> offsetsConsumer);

    void publishUserGroupDeleted(UserGroupId userGroupId, ImmutableSet<ProfileId> memberIds);

    /**
     * Unlike the per-group methods, this one returns the offsets directly rather than passing them
     * to a consumer.
     */
    @Nonnull
    WaitForOffsets publishAllUserGroups();

    boolean publishUserGroupMemberships(UserGroupId userGroupId, ImmutableSet<ProfileId> profileIdsToAdd,
            ImmutableSet<ProfileId> profileIdsToRemove);

    void requestGlobalSearchProfileVisibilityUpdate(ImmutableSet<ProfileId> profileIds);

    /**
     * Takes the role maps to add and to delete, keyed by Role, along with an offsets consumer
     * as in publishUserGroup.
     */
    void publishUserGroupRoles(UserGroupId userGroupId, Map<Role, UserGroupRole> userGroupRolesToAdd,
            Map<Role, UserGroupRole> userGroupRolesToDelete, Consumer<WaitForOffsets> offsetsConsumer);
}
