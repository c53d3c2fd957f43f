/*
 * Immutable holder of a user group's id, name and tenant, with a factory that builds a placeholder
 * for a group whose details are not known yet.
 */
package de.braretix.people.business.usergroup.model;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupImportModel
{
    public UserGroupImportModel(
        final UserGroupId userGroupId, final String name, final TenantId tenantId)
    {
        this._userGroupId  = userGroupId;
        this._name         = name;
        this._tenantId     = tenantId;
    }

    /**
     * Placeholder name; callers can compare getName() to this constant to spot a model built by
     * createNotYetImported.
     */
    public static final String NOT_YET_IMPORTED = "notYetImported";

    /**
     * Created once when the class is initialised, so every placeholder from createNotYetImported
     * shares this tenant id within one JVM run, while another run calls TenantId.random() again.
     */
    private static final TenantId NOT_YET_IMPORTED_TENANT_ID = TenantId.random();

    @Nonnull
    public static UserGroupImportModel createNotYetImported(final UserGroupId userGroupId)
    {
        return new UserGroupImportModel(
            userGroupId, UserGroupImportModel.NOT_YET_IMPORTED, UserGroupImportModel.NOT_YET_IMPORTED_TENANT_ID);
    }

    private final UserGroupId _userGroupId;

    @Nonnull
    public UserGroupId getUserGroupId()
    {
        return this._userGroupId;
    }

    private final String _name;

    @Nonnull
    public String getName()
    {
        return this._name;
    }

    private final TenantId _tenantId;

    @Nonnull
    public TenantId getTenantId()
    {
        return this._tenantId;
    }
}
