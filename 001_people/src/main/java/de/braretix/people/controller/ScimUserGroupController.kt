/*
 * Exposes SCIM group provisioning under an internal path that is hidden from the generated API
 * docs. Create and replace requests go to the import service, which takes the incoming SCIM group
 * and returns its SCIM view. Deletes go straight to the general group service. Every call takes
 * the tenant as a query parameter instead of deriving it from an authorization context.
 */
package de.braretix.people.controller

import de.braretix.people.business.usergroup.UserGroupImportService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.controller.model.GroupForSCIM
import de.braretix.people.controller.model.GroupFromSCIM
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal/scim/groups")
@Hidden
class ScimUserGroupController(
    private val userGroupService: UserGroupService,
    private val userGroupImportService: UserGroupImportService
) {
    /**
     * POST covers both creating and replacing a group; the import service, not this controller,
     * decides which one happens.
     */
    @PostMapping
    fun createOrReplaceScimGroup(@RequestBody group: GroupFromSCIM, @RequestParam tenantId: TenantId): GroupForSCIM {
        return userGroupImportService.createOrReplaceScimGroup(group, tenantId)
    }

    /**
     * Replaces the group whose id is in the path with the body's contents.
     */
    @PutMapping("/{id}")
    fun replaceScimGroup(
        @PathVariable("id") id: UserGroupId,
        @RequestBody group: GroupFromSCIM,
        @RequestParam tenantId: TenantId
    ): GroupForSCIM {
        return userGroupImportService.replaceScimGroup(id, group, tenantId)
    }

    /**
     * Deletes by id only, with no SCIM mapping, and returns no body.
     */
    @DeleteMapping("/{id}")
    fun deleteScimGroup(@PathVariable("id") id: UserGroupId, @RequestParam tenantId: TenantId) {
        userGroupService.deleteUserGroup(id, tenantId)
    }
}
