/*
 * Maps a row of the UserGroup table to a JPA entity and converts it to and from the business
 * UserGroup. The two companion extension functions wrap the raw UUID and Long columns into the
 * typed id classes, or unwrap them again. Both pass the fields in the same constructor order.
 */
package de.braretix.people.persistence.model

import de.braretix.people.business.misc.ImportMethod
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
        @Id
        var id: UUID,

        var tenantId: UUID,

        var name: String,

        var creatorId: Long?,

        var allTenantUsers: Boolean,

        var imported: Boolean,

        var importMethod: ImportMethod?
) : DbAuditModel() {

    /**
     * Code outside this class must import these extension functions through the Companion before
     * it can call them.
     */
    companion object {
        /**
         * A null creatorId stays null as the creator instead of becoming a ProfileId.
         */
        fun DbUserGroup.toUserGroup(): UserGroup {
            return UserGroup(
                    UserGroupId(id),
                    TenantId(tenantId),
                    name,
                    creatorId?.let { ProfileId(it) },
                    allTenantUsers,
                    imported,
                    importMethod
            )
        }

        /**
         * The creator's id is read with a safe call, so a group without a creator gets a null
         * creatorId.
         */
        fun UserGroup.toDbUserGroup(): DbUserGroup {
            return DbUserGroup(
                    id.id,
                    tenantId.id,
                    name,
                    creator?.id,
                    isAllTenantUsers,
                    isImported,
                    importMethod
            )
        }
    }
}
