/*
 * Write side of a search index that holds both profiles and user groups. It offers bulk create or
 * update and delete, partial updates of group membership, group names and visible-for roles, and
 * also commit and availability calls.
 */
package de.braretix.people.domain.search;

import com.google.common.collect.ImmutableCollection;

import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchIndexModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupSearchIndexModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchIndexService {

    void createOrUpdateProfiles(ImmutableCollection<ProfileSearchIndexModel> entities);

    void deleteProfiles(Set<ProfileId> entities);

    /**
     * Map keys are the group ids, and the values carry the full index documents for those groups.
     */
    void createOrUpdateUserGroups(Map<UserGroupId, UserGroupSearchIndexModel> entities);

    void deleteUserGroups(Set<UserGroupId> entities);

    void commit(boolean flush);

    void deleteAllUserGroups();

    /**
     * Each profile maps to the set of group ids it is paired with.
     */
    void updateGroupsForProfiles(Map<ProfileId, ? extends Set<UserGroupId>> profileGroupsMap);

    void updateGroupName(UserGroupId userGroupId, String groupName);

    boolean isAvailable();

    /**
     * Keyed by group id. Each value holds role-name strings, the same type as the index model's
     * visibleForRoles.
     */
    void updateVisibleForRolesForUserGroups(final Map<UserGroupId, ? extends Collection<String>> rolesByUserGroup);
    void updateVisibleForRolesForProfiles(final Map<ProfileId, ? extends Collection< String >> rolesByProfile);
}
