/*
 * Document shape for indexing a profile in search: static fields, free-form dynamic fields, group
 * and tenant memberships, and the role names allowed to see it. Every static getter forwards to
 * StaticProfileFields, so those values follow its null-to-empty rule. getFields forwards to
 * DynamicProfileFields. The instance only holds references to its sets and objects.
 */
package de.braretix.people.domain.model.profile;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileSearchIndexModel {
    /**
     * Source of id, names, titles, hash, image URL and flags; each static getter reads through it.
     */
    private final StaticProfileFields _staticProfileFields;
    /**
     * Unlike the read model, this is not defaulted when null, so a null here makes getFields throw
     * NullPointerException.
     */
    private final DynamicProfileFields _fields;
    private final ImmutableSet<UserGroupId> _userGroupIds;
    private final ImmutableSet<TenantId> _tenantIds;
    /**
     * Role names for which the indexed profile is visible, kept as plain strings rather than Role
     * objects.
     */
    private final ImmutableSet<String> _visibleForRoles;

    public ProfileSearchIndexModel(final StaticProfileFields staticProfileFields,
                                   final DynamicProfileFields fields,
                                   final ImmutableSet<UserGroupId> userGroupIds,
                                   final ImmutableSet<TenantId> tenantIds,
                                   final ImmutableSet<String> visibleForRoles) {
        _staticProfileFields = staticProfileFields;
        _fields = fields;
        _userGroupIds = userGroupIds;
        _tenantIds = tenantIds;
        _visibleForRoles = visibleForRoles;
    }

    /**
     * StaticProfileFields rejects a null id at construction, so the delegated id is present
     * whenever that object exists.
     */
    @Nonnull
    public ProfileId getId() {
        return _staticProfileFields.getId();
    }

    @Nonnull
    public String getFirstName() {
        return _staticProfileFields.getFirstName();
    }

    @Nonnull
    public String getLastName() {
        return _staticProfileFields.getLastName();
    }

    @Nonnull
    public String getTitle() {
        return _staticProfileFields.getTitle();
    }

    @Nonnull
    public String getAdditionalTitle() {
        return _staticProfileFields.getAdditionalTitle();
    }

    @Nonnull
    public String getProfileHash() {
        return _staticProfileFields.getProfileHash();
    }

    @Nonnull
    public String getImageUrl() {
        return _staticProfileFields.getImageUrl();
    }

    public boolean isBlocked() {
        return _staticProfileFields.isBlocked();
    }

    public boolean isActive() {
        return _staticProfileFields.isActive();
    }

    @Nonnull
    public ImmutableSet<UserGroupId> getUserGroupIds() {
        return _userGroupIds;
    }

    @Nonnull
    public Map<String, Collection<String>> getFields() {
        return _fields.getFields();
    }

    @Nonnull
    public ImmutableSet<TenantId> getTenantIds() {
        return _tenantIds;
    }

    @Nonnull
    public ImmutableSet<String> getVisibleForRoles() {
        return _visibleForRoles;
    }

    /**
     * Prints the DynamicProfileFields object rather than its map, so its own toString output is
     * nested here.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("firstName", getFirstName())
                .add("lastName", getLastName())
                .add("title", getTitle())
                .add("additionalTitle", getAdditionalTitle())
                .add("profileHash", getProfileHash())
                .add("imageUrl", getImageUrl())
                .add("blocked", isBlocked())
                .add("active", isActive())
                .add("fields", _fields)
                .add("userGroupIds", _userGroupIds)
                .add("tenantIds", _tenantIds)
                .add("visibleForRoles", _visibleForRoles)
                .toString();
    }
}
