/*
 * Serves the tenant-scoped user-group REST API under /api/usergroups. Every handler takes an
 * AuthorizationContext and passes it on to the application services, and tenant-level operations
 * read the tenant id from it, so clients never send a tenant. Group CRUD and permissions go to
 * UserGroupApplicationService, while member listing goes through SearchApplicationService with the
 * group id as a filter and reshapes the rows into profiles. Handlers that write and then return
 * data read the state back afterwards. Two private Jackson models carry the request bodies for
 * naming a group and editing its members.
 */
package de.braretix.people.controller;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import de.braretix.people.application.SearchApplicationService;
import de.braretix.people.application.UserGroupApplicationService;
import de.braretix.people.application.model.PermissionDetails;
import de.braretix.people.application.model.ProfileSearchModel;
import de.braretix.people.application.model.ProfileSearchResult;
import de.braretix.people.application.model.UserGroup;
import de.braretix.people.application.model.UserGroupDetails;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.search.model.SearchableField;
import de.braretix.people.controller.model.PagedResultModel;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * User Group REST API
 */
@RestController
@ParametersAreNonnullByDefault
@RequestMapping("/api/usergroups")
public class UserGroupController {
    private final UserGroupApplicationService _userGroupApplicationService;
    private final SearchApplicationService _searchApplicationService;

    public UserGroupController(
            final UserGroupApplicationService userGroupApplicationService,
            final SearchApplicationService searchApplicationService
    ) {
        _userGroupApplicationService = userGroupApplicationService;
        _searchApplicationService = searchApplicationService;
    }

    @Nonnull
    @PostMapping
    public UserGroupDetails createGroup(final AuthorizationContext authCtx, @RequestBody UserGroupNameModel userGroupNameModel) {
        // The new group always belongs to the caller's own tenant taken from authCtx; the body
        // supplies only the name.
        UserGroupId groupId = _userGroupApplicationService.createUserGroup(authCtx, userGroupNameModel._name, authCtx.getTenantId());
        // Creation yields only an id, so the details are read back; an empty read becomes a
        // NotFoundException naming that id.
        return _userGroupApplicationService.getUserGroupDetails(authCtx, groupId).orElseThrow(userGroupNotFound(groupId));
    }

    @Nonnull
    @GetMapping("/{groupId}")
    public UserGroupDetails getGroup(final AuthorizationContext authCtx, @PathVariable UserGroupId groupId) {
        // An empty Optional turns into a NotFoundException via userGroupNotFound, so this route
        // never answers with a null body.
        return _userGroupApplicationService.getUserGroupDetails(authCtx, groupId).orElseThrow(userGroupNotFound(groupId));
    }

    @CheckForNull
    @GetMapping("/allUsers")
    public UserGroup getAllTenantUsersGroup(@RequestParam(value = "mayInteract", required = false, defaultValue = "false") Boolean mayInteract,
                                            final AuthorizationContext authCtx) {
        // Unlike getGroup, absence is not an error here: an empty Optional becomes null, which
        // Spring sends as an empty body. mayInteract is false when the parameter is omitted.
        return _userGroupApplicationService.getAllTenantUsersGroup(authCtx, authCtx.getTenantId(), mayInteract)
                .orElse(null);
    }

    @PutMapping("/{groupId}")
    public void updateUserGroup(final AuthorizationContext authCtx, @PathVariable final UserGroupId groupId, @RequestBody UserGroupNameModel userGroupNameModel) {
        // The name from the body is passed on as is; no check on it happens in this handler.
        _userGroupApplicationService.renameUserGroup(authCtx, groupId, userGroupNameModel._name);
    }

    @DeleteMapping("/{groupId}")
    public void deleteUserGroup(final AuthorizationContext authCtx, @PathVariable UserGroupId groupId) {
        _userGroupApplicationService.deleteUserGroup(authCtx, groupId);
    }

    @Nonnull
    @GetMapping
    public PagedResult<UserGroup> getAllGroups(@Nullable @RequestParam(value = "query", required = false) final String query,
                                               @RequestParam("offset")
                                               final int offset,
                                               @RequestParam("limit")
                                               final int limit,
                                               final AuthorizationContext authCtx) {
        // A missing query becomes an empty string, so the service always receives non-null text.
        // Offset and limit are required here and passed on without any bounds check.
        return _userGroupApplicationService.getUserGroups(authCtx, authCtx.getTenantId(), Strings.nullToEmpty(query), offset, limit);
    }

    @PutMapping("/{groupId}/members")
    public void updateGroupMembers(final AuthorizationContext authCtx, @PathVariable final UserGroupId groupId, @RequestBody GroupEditMembersModel groupEditMembersModel) {
        // Additions and removals go to the service together in one call. A body that lacks the add
        // or remove key leaves that set null, because the model's constructor applies no default.
        _userGroupApplicationService.updateMembers(authCtx, groupId, groupEditMembersModel._add, groupEditMembersModel._remove);
    }

    @Nonnull
    @GetMapping("/{groupId}/members")
    public PagedResult<Profile> getUserGroupMembers(final AuthorizationContext authCtx,
                                                    @Nullable @RequestParam(value = "query", required = false) final String query,
                                                    @RequestParam("offset") final int offset,
                                                    @RequestParam("limit") final int limit,
                                                    @PathVariable UserGroupId groupId) {
        // Runs a profile search restricted to groupId, with an empty search filter and null for
        // the other positional filters. PagedResults.map then converts each row with
        // ProfileSearchResult::getProfile. Unlike the POST variant, offset and limit have no
        // defaults here.
        return PagedResults.map(_searchApplicationService.allProfiles(authCtx, null, Strings.nullToEmpty(query), ImmutableList.of(), null, null, groupId, offset, limit), ProfileSearchResult::getProfile);
    }

    @Nonnull
    @PostMapping("/{groupId}/members")
    public PagedResultModel<Profile> filterUserGroupMembers(final AuthorizationContext authCtx,
                                                            @RequestParam(value = "offset", defaultValue = "0") final int offset,
                                                            @RequestParam(value = "limit", defaultValue = "50") final int limit,
                                                            @PathVariable final UserGroupId groupId,
                                                            @RequestBody ProfileSearchModel profileSearchModel) {
        // Search string, search filter and facet filter come from the request body. When offset or
        // limit is omitted, they default to 0 and 50.
        PagedResult<ProfileSearchResult> result = _searchApplicationService.allProfiles(authCtx, null, profileSearchModel.getSearchString(), profileSearchModel.getSearchFilter(), profileSearchModel.getFacetFilter(), null, groupId, offset, limit);
        // Each facet key is replaced by its getId() string, so the response's facet map is keyed
        // by plain strings. Values are kept unchanged, and the list multimap keeps repeated values
        // under a key in stream order.
        ImmutableListMultimap<String, String> facets = result.getFacets()
                .entries()
                .stream()
                .collect(ImmutableListMultimap.toImmutableListMultimap(e -> e.getKey().getId(), Map.Entry::getValue));
        // The response is built by hand so it can carry the string-keyed facets alongside the
        // offset, the total count and the profile rows.
        return new PagedResultModel<>(
                result.getOffset(),
                result.getTotalCount(),
                result.getRows()
                        .stream()
                        .map(ProfileSearchResult::getProfile)
                        .collect(ImmutableList.toImmutableList()),
                facets
        );
    }

    @Nonnull
    @GetMapping("/{groupId}/permissions")
    public PermissionDetails getUserGroupPermissions(final AuthorizationContext authCtx, @PathVariable UserGroupId groupId) {
        return _userGroupApplicationService.getUserGroupPermissions(authCtx, groupId);
    }

    @Nonnull
    @PutMapping("/{groupId}/permissions")
    public PermissionDetails updateUserGroupPermissions(final AuthorizationContext authCtx,
                                                        @PathVariable final UserGroupId groupId,
                                                        @RequestBody final Map<Role, UserGroupRole> userGroupRoles) {
        // The body maps each Role to a UserGroupRole. Permissions are written first and then read
        // back, so the response shows the stored state rather than echoing the request.
        _userGroupApplicationService.setUserGroupPermissions(authCtx, groupId, userGroupRoles);
        return _userGroupApplicationService.getUserGroupPermissions(authCtx, groupId);
    }

    @Nonnull
    private Supplier<NotFoundException> userGroupNotFound(final UserGroupId groupId) {
        // A supplier is returned so that the exception and its message are built only when the
        // Optional is empty; the id's toString is also passed as a second argument.
        return () -> new NotFoundException("Could not find user group " + groupId, groupId.toString());
    }

    /**
     * Body for create and rename, shaped as {"name": ...}. The enclosing controller reads the
     * private field directly, which Java allows for nested classes.
     */
    @ParametersAreNonnullByDefault
    private static class UserGroupNameModel {
        private final String _name;

        @JsonCreator
        public UserGroupNameModel(@JsonProperty("name") final String name) {
            _name = name;
        }
    }

    /**
     * Body holding add and remove arrays of profile ids. Because they bind to Sets, a duplicate id
     * within one array collapses to a single entry.
     */
    @ParametersAreNonnullByDefault
    private static class GroupEditMembersModel {
        private final Set<ProfileId> _add;
        private final Set<ProfileId> _remove;

        @JsonCreator
        public GroupEditMembersModel(@JsonProperty("add") final Set<ProfileId> add, @JsonProperty("remove") final Set<ProfileId> remove) {
            _add = add;
            _remove = remove;
        }
    }
}
