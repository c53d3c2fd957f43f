/*
 * Immutable snapshot of a user group as it is written to the search index: id, name, tenant, the
 * two flags and the role names the group is visible for.
 * SearchIndexService.createOrUpdateUserGroups takes these as map values. Unlike
 * UserGroupSearchModel, it also carries the tenant and the visibility roles.
 */
package de.braretix.people.domain.model.usergroup;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupSearchIndexModel {
    private final UserGroupId _id;
    private final String _name;
    private final TenantId _tenantId;
    /**
     * Role name strings, stored as passed. Because the type is ImmutableSet, the set cannot change
     * afterwards.
     */
    private final ImmutableSet<String> _visibleForRoles;
    private final boolean _allTenantUsers;
    private final boolean _imported;

    /**
     * The imported flag comes before allTenantUsers here, which is not the field order. Both are
     * boolean, so swapped arguments still compile.
     */
    public UserGroupSearchIndexModel(
            final UserGroupId id,
            final String name,
            final TenantId tenantId,
            final boolean imported,
            final boolean allTenantUsers,
            final ImmutableSet<String> visibleForRoles) {
        _id = id;
        _name = name;
        _tenantId = tenantId;
        _imported = imported;
        _visibleForRoles = visibleForRoles;
        _allTenantUsers = allTenantUsers;
    }

    @Nonnull
    public UserGroupId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public TenantId getTenantId() {
        return _tenantId;
    }

    @Nonnull
    public ImmutableSet<String> getVisibleForRoles() {
        return _visibleForRoles;
    }

    public boolean isAllTenantUsers() {
        return _allTenantUsers;
    }

    public boolean isImported() {
        return _imported;
    }

}
