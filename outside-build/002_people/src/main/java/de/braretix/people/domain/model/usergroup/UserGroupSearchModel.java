/*
 * Search result for a user group: id, name and the two flags. It identifies itself to SearchModel
 * through a fixed type tag.
 */
package de.braretix.people.domain.model.usergroup;

import de.braretix.people.domain.model.SearchModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupSearchModel implements SearchModel {

    /**
     * Every instance returns this string from getType.
     */
    public static final String USER_GROUP = "USER_GROUP";

    private final UserGroupId _id;
    private final String _name;
    private final boolean _allTenantUsers;
    private final boolean _imported;

    /**
     * As in UserGroupSearchIndexModel, imported comes before allTenantUsers. Both are boolean, so
     * a swap compiles without warning.
     */
    public UserGroupSearchModel(final UserGroupId id, final String name, final boolean imported, final boolean allTenantUsers) {
        _id = id;
        _name = name;
        _allTenantUsers = allTenantUsers;
        _imported = imported;
    }

    @Nonnull
    public UserGroupId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Override
    public String getType() {
        return USER_GROUP;
    }

    public boolean isAllTenantUsers() {
        return _allTenantUsers;
    }

    public boolean isImported() {
        return _imported;
    }
}
