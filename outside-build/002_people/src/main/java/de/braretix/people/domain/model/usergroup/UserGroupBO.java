/*
 * Immutable value object for one user group: the constructor stores six values in final fields and
 * the getters return them unchanged, with no validation or copying. Only the creator may be null.
 * Every other parameter falls under the class-wide non-null default, which is an annotation hint
 * and is not checked at runtime.
 */
package de.braretix.people.domain.model.usergroup;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupBO {
    private final UserGroupId _id;
    private final TenantId _tenantId;
    private final String _name;
    /**
     * Holds null when the constructor got no creator, so callers of getCreator must check it.
     */
    private final ProfileId _creator;
    private final boolean _allTenantUsers;
    private final boolean _imported;

    public UserGroupBO(
            final UserGroupId id,
            final TenantId tenantId,
            final String name,
            @Nullable final ProfileId creator,
            final boolean allTenantUsers,
            final boolean imported) {
        _id = id;
        _tenantId = tenantId;
        _name = name;
        _creator = creator;
        _allTenantUsers = allTenantUsers;
        _imported = imported;
    }

    @Nonnull
    public UserGroupId getId() {
        return _id;
    }

    @Nonnull
    public TenantId getTenantId() {
        return _tenantId;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @CheckForNull
    public ProfileId getCreator() {
        return _creator;
    }

    public boolean isAllTenantUsers() {
        return _allTenantUsers;
    }

    public boolean isImported() {
        return _imported;
    }

}
