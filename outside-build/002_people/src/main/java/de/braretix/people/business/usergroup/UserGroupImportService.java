/*
 * Contract for importing a single user group from an import model.
 */
package de.braretix.people.business.usergroup;

import de.braretix.people.business.usergroup.model.UserGroupImportModel;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupImportService
{
    void importUserGroup(UserGroupImportModel model);
}
