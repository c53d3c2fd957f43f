/*
 * Links one profile to one user group as a JPA entity whose composite key, via @IdClass, is the
 * pair of profileId and userGroupId.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroupMember")
@IdClass(DbUserGroupMemberId::class)
data class DbUserGroupMember(
        @Id
        var profileId: Long,

        @Id
        var userGroupId: UUID
) : DbAuditModel() {

    constructor(id: DbUserGroupMemberId) : this(id.profileId, id.userGroupId)

    companion object {
        // Rebuilds the key from the two @Id fields; the secondary constructor above does the
        // reverse.
        fun DbUserGroupMember.getId(): DbUserGroupMemberId {
            return DbUserGroupMemberId(this.profileId, this.userGroupId)
        }
    }
}
