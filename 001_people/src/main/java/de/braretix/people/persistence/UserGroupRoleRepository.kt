/*
 * Reads and clears role rows attached to user groups, with each role stored as a string.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroupRole
import de.braretix.people.persistence.model.DbUserGroupRoleId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface UserGroupRoleRepository : JpaRepository<DbUserGroupRole, DbUserGroupRoleId> {
    fun findAllByUserGroupIdIn(userGroupIds: Collection<UUID>): MutableList<DbUserGroupRole>
    /**
     * Matches the stored role text exactly.
     */
    fun findAllByRole(role: String): MutableList<DbUserGroupRole>
    fun deleteByUserGroupId(userGroupId: UUID)
}
