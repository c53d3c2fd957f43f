/*
 * Stores one role string per user group as a JPA entity keyed by userGroupId and role through
 * DbUserGroupRoleId. The attached UserGroupRole is saved by its enum name.
 */
package de.braretix.people.persistence.model

import de.braretix.people.model.UserGroupRole
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroupRoles")
@IdClass(DbUserGroupRoleId::class)
data class DbUserGroupRole(
        @Id
        var userGroupId: UUID,

        @Id
        var role: String,

        @Enumerated(EnumType.STRING)
        var userGroupRole: UserGroupRole
) : DbAuditModel() {

    constructor(id: DbUserGroupRoleId, userGroupRole: UserGroupRole) : this(id.userGroupId, id.role, userGroupRole)

    companion object {
        fun DbUserGroupRole.getId(): DbUserGroupRoleId {
            return DbUserGroupRoleId(this.userGroupId, this.role)
        }
    }
}
