/*
 * Maps each group role to a permission-client item role built from the enum name and the group id.
 */
package de.braretix.people.model

import de.braretix.permission.client.model.Role

enum class UserGroupRole {
    READER,
    WRITER,
    MANAGER,
    ;

    fun toPermissionRole(userGroupId: UserGroupId): Role = Role.itemRole(name, userGroupId.asString())
}
