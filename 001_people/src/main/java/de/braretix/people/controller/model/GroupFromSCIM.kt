/*
 * Holds a received group's id, name and member set, and converts it into an import model marked
 * with the SCIM import method.
 */
package de.braretix.people.controller.model

import de.braretix.people.business.misc.ImportMethod
import de.braretix.people.business.usergroup.UserGroupImportService.Companion.enforceMaxGroupNameLength
import de.braretix.people.business.usergroup.model.UserGroupImportModel
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class GroupFromSCIM(
    val id: UserGroupId,
    val name: String,
    val members: Set<ProfileId>
) {
    companion object {
        /**
         * A non-null groupId replaces the group's own id, and the name goes through
         * enforceMaxGroupNameLength; members are not passed into the import model.
         */
        fun GroupFromSCIM.toImportModel(
            groupId: UserGroupId? = null,
            tenantId: TenantId
        ): UserGroupImportModel =
            UserGroupImportModel(
                groupId ?: this.id,
                name.enforceMaxGroupNameLength(),
                tenantId,
                ImportMethod.SCIM
            )
    }
}
