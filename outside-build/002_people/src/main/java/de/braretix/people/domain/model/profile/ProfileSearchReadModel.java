/*
 * Profile as returned from search, carrying static fields, dynamic fields and group ids, and
 * reporting its search type as PROFILE. Static getters forward to StaticProfileFields and so
 * return empty strings instead of nulls. Unlike the index model, it holds no tenant ids or
 * visibility roles.
 */
package de.braretix.people.domain.model.profile;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.SearchModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileSearchReadModel implements SearchModel {
    /**
     * Label that getType returns for every instance.
     */
    public static final String PROFILE = "PROFILE";
    private final StaticProfileFields _staticProfileFields;
    private final DynamicProfileFields _fields;
    private final ImmutableSet<UserGroupId> _userGroupIds;

    public ProfileSearchReadModel(final StaticProfileFields staticProfileFields,
                                  @Nullable final DynamicProfileFields fields,
                                  final ImmutableSet<UserGroupId> userGroupIds) {
        _staticProfileFields = staticProfileFields;
        // A null argument becomes an empty field map, so getFields returns a map instead of
        // throwing.
        _fields = fields == null ? new DynamicProfileFields(ImmutableMap.of()) : fields;
        _userGroupIds = userGroupIds;
    }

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

    /**
     * Returns the wrapped map directly; when the constructor got null, this is an empty immutable
     * map.
     */
    @Nonnull
    public Map<String, Collection<String>> getFields() {
        return _fields.getFields();
    }

    @Nonnull
    public ImmutableSet<UserGroupId> getUserGroupIds() {
        return _userGroupIds;
    }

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
                .toString();
    }

    @Override
    public String getType() {
        return PROFILE;
    }
}
