/*
 * Serves the REST API under /api/usergroups for creating, reading, renaming and deleting user
 * groups, editing and searching their members, and reading or replacing their role permissions.
 * Group lifecycle, membership and permission calls go to UserGroupApplicationService, while member
 * listings go to SearchApplicationService. Every handler receives the caller's
 * AuthorizationContext and passes it on, and tenant-scoped calls take the tenant from it rather
 * than from the request. Create and permission-update handlers write first and then read back, so
 * their responses show the state the service holds after the write.
 */
package de.braretix.people.controller

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.Strings

import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.UserGroupApplicationService
import de.braretix.people.application.model.PermissionDetails
import de.braretix.people.application.model.ProfileSearchModel
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.UserGroupDetails
import de.braretix.people.application.model.UserGroupDto
import de.braretix.people.application.utils.PagedResults
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.permission.client.model.Role

import jakarta.validation.constraints.Size

import javax.annotation.Nonnull

import org.springframework.validation.annotation.Validated
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/usergroups")
class UserGroupController(private val userGroupApplicationService: UserGroupApplicationService,
  private val searchApplicationService: SearchApplicationService) {

  @PostMapping
  fun createGroup(authCtx: AuthorizationContext, @Validated @RequestBody userGroupNameModel: UserGroupNameModel): UserGroupDetails {
    // The group is always created in the caller's own tenant, and the returned id is then used to
    // load the full details, so the client gets the whole group rather than just its id.
    val id = userGroupApplicationService.createUserGroup(authCtx, userGroupNameModel.name, authCtx.tenantId)
    return userGroupApplicationService.getUserGroupDetails(authCtx, id)
  }

  @GetMapping("/{groupId}")
  fun getGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId): UserGroupDetails {
    return userGroupApplicationService.getUserGroupDetails(authCtx, groupId)
  }

  @GetMapping("/allUsers")
  fun getAllTenantUsersGroup(@RequestParam(value = "mayInteract", required = false, defaultValue = "false") mayInteract: Boolean, authCtx: AuthorizationContext): UserGroupDto? {
    val dto = userGroupApplicationService.getAllTenantUsersGroup(authCtx, authCtx.tenantId, mayInteract)
    // When the tenant has no all-users group, the empty Optional becomes null, so the response
    // carries no group.
    return dto.orElse(null)
  }

  @PutMapping("/{groupId}")
  fun updateUserGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId, @Validated @RequestBody userGroupNameModel: UserGroupNameModel) {
    userGroupApplicationService.renameUserGroup(authCtx, groupId, userGroupNameModel.name)
  }

  @DeleteMapping("/{groupId}")
  fun deleteUserGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId) {
    userGroupApplicationService.deleteUserGroup(authCtx, groupId)
  }

  @Nonnull
  @GetMapping
  fun getAllGroups(
    @RequestParam(value = "query", required = false) query: String?,
    @RequestParam(value = "offset") offset: Int,
    @RequestParam(value = "limit") limit: Int,
    authCtx: AuthorizationContext): PagedResult<UserGroupDto> {
    // A missing query becomes an empty string, and the page size is capped, so limit=500 is sent
    // as 100 while limit=20 stays 20. Only the upper bound is capped, and offset is passed through
    // unchanged.
    return userGroupApplicationService.getUserGroups(authCtx, authCtx.tenantId, Strings.nullToEmpty(query), offset, limit.coerceAtMost(MAX_LIMIT))
  }

  @PutMapping("/{groupId}/members")
  fun updateGroupMembers(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId, @RequestBody groupEditMembersModel: GroupEditMembersModel) {
    // Both sets go to the service in one call, and this handler does not check whether a profile
    // appears in both.
    userGroupApplicationService.updateMembers(authCtx, groupId, groupEditMembersModel.add, groupEditMembersModel.remove)
  }

  @GetMapping("/{groupId}/members")
  fun getUserGroupMembersForGroup(
    authCtx: AuthorizationContext,
    @RequestParam(value = "query", required = false) query: String?,
    @RequestParam(value = "offset") offset: Int,
    @RequestParam(value = "limit") limit: Int,
    @PathVariable groupId: UserGroupId): PagedResult<Profile> {
    // A missing query becomes an empty string, with no search or facet filters. Each search hit is
    // reduced to its Profile while the paging data is kept.
    return PagedResults.map(searchApplicationService.allProfiles(authCtx, query ?: "", emptyList(), null, null, groupId, offset, limit.coerceAtMost(MAX_LIMIT)), ProfileSearchResult::profile)
  }

  @GetMapping("/members")
  fun getUserGroupMembers(
    authCtx: AuthorizationContext,
    @RequestParam(value = "query", required = false) query: String?,
    @RequestParam(value = "offset") offset: Int,
    @RequestParam(value = "limit") limit: Int): PagedResult<Profile> {
    // Identical to the group-scoped listing above, except that null is passed where that one
    // passes groupId.
    return PagedResults.map(searchApplicationService.allProfiles(authCtx, query ?: "", emptyList(), null, null, null, offset, limit.coerceAtMost(MAX_LIMIT)), ProfileSearchResult::profile)
  }

  @PostMapping("/{groupId}/members")
  fun filterUserGroupMembersForGroup(
    authCtx: AuthorizationContext,
    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
    @RequestParam(value = "limit", defaultValue = "50") limit: Int,
    @PathVariable groupId: UserGroupId,
    @RequestBody profileSearchModel: ProfileSearchModel): PagedResultModel<Profile> {
    // This POST variant takes the search string and both filters from the body. Offset defaults to
    // 0 and limit defaults to 50, capped at 100. The result is converted to a PagedResultModel
    // instead of being returned as a PagedResult.
    return searchApplicationService.allProfiles(authCtx, profileSearchModel.searchString,
      profileSearchModel.searchFilter,
      profileSearchModel.facetFilter,
      null, groupId, offset, limit.coerceAtMost(MAX_LIMIT)).map(ProfileSearchResult::profile).toPagedResultModel()
  }

  @PostMapping("/members")
  fun filterUserGroupMembers(
    authCtx: AuthorizationContext,
    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
    @RequestParam(value = "limit", defaultValue = "50") limit: Int,
    @RequestBody profileSearchModel: ProfileSearchModel): PagedResultModel<Profile> {
    // Same as the group-scoped filter above, with null in place of groupId.
    return searchApplicationService.allProfiles(authCtx, profileSearchModel.searchString,
      profileSearchModel.searchFilter,
      profileSearchModel.facetFilter, null, null, offset, limit.coerceAtMost(MAX_LIMIT)).map(ProfileSearchResult::profile).toPagedResultModel()
  }

  @GetMapping("/{groupId}/permissions")
  fun getUserGroupPermissions(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId): PermissionDetails {
    return userGroupApplicationService.getUserGroupPermissions(authCtx, groupId)
  }

  @PutMapping("/{groupId}/permissions")
  fun updateUserGroupPermissions(authCtx: AuthorizationContext,
                                 @PathVariable groupId: UserGroupId,
                                 @RequestBody userGroupRoles: Map<Role, UserGroupRole>): PermissionDetails {
    // The whole role map is handed to the service, and the permissions are then re-read so the
    // response matches what was stored.
    userGroupApplicationService.setUserGroupPermissions(authCtx, groupId, userGroupRoles)
    return userGroupApplicationService.getUserGroupPermissions(authCtx, groupId)
  }

  class UserGroupNameModel @JsonCreator
  constructor(@JsonProperty("name") @field:Size(max = MAX_USERGROUP_NAME_LENGTH) val name: String)
  /**
   * The bodies are Sets, so a profile listed twice in a JSON array counts once. This model carries
   * no validation constraints.
   */
  class GroupEditMembersModel @JsonCreator constructor(@JsonProperty("add") val add: Set<ProfileId>, @JsonProperty("remove") val remove: Set<ProfileId>)

  companion object {
    // This is the page-size ceiling that every paged handler applies with coerceAtMost.
    private const val MAX_LIMIT = 100
    // It is a public const so that the @Size annotation above can use it, since annotation
    // arguments must be compile-time constants.
    const val MAX_USERGROUP_NAME_LENGTH: Int = 250
  }
}
