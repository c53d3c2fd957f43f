/*
 * Exposes internal endpoints under /internal that hand work to the user-group service and
 * publisher: republishing all groups, reindexing them, migrating the all-users role, resolving a
 * tenant's all-users group and creating a group. It also reports the build version as plain text.
 * The controller holds no state beyond the two injected collaborators, so requests are independent
 * of each other.
 */
package de.braretix.people.controller;

import de.braretix.people.JucoVersion;
import de.braretix.people.business.usergroup.UserGroupPublisher;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller providing internal access to people application service
 */
@RestController
@ParametersAreNonnullByDefault
@RequestMapping("/internal")
public class InternalPeopleController {
    private final UserGroupService _userGroupService;
    private final UserGroupPublisher _userGroupPublisher;

    public InternalPeopleController(
            final UserGroupService userGroupService,
            final UserGroupPublisher userGroupPublisher
    ) {
        _userGroupService = userGroupService;
        _userGroupPublisher = userGroupPublisher;
    }

    @PostMapping("publish/groups")
    public void publishUserGroups() {
        _userGroupPublisher.publishAllUserGroups();
    }

    @PostMapping("reindex/groups")
    public void reindexUserGroups() {
        _userGroupService.reindexAllGroups();
    }

    /**
     * The body is empty, so a POST here does no work and Spring answers with an empty success
     * response.
     */
    @PostMapping("status")
    public void status() {

    }


    @Nonnull
    @GetMapping(value = "version", produces = MediaType.TEXT_PLAIN_VALUE)
    public String version() {
        // Returned as text/plain, so the caller gets the bare version string rather than a JSON
        // value.
        return JucoVersion.VALUE;
    }

    @PutMapping("migrate/allUsersRole")
    public void migrateTenantRole() {
        // Takes no tenant or other argument; the whole migration runs inside this single service
        // call.
        _userGroupService.migrateAllUsersRole();
    }

    @Nonnull
    @GetMapping("/{tenantId}/allUsersGroup")
    public UserGroupId getAllTenantUsersGroup(@PathVariable TenantId tenantId) {
        // Only the group's id is returned, not its details; the tenant comes from the path
        // segment.
        return _userGroupService.createOrGetAllTenantUsersGroup(tenantId);
    }

    @Nonnull
    @PostMapping("/usergroup/create")
    public UserGroupId createUserGroup(@RequestParam("tenantId") final TenantId tenantId, @RequestParam("name") final String name) {
        // The creator handed to the service is the fixed profile id 0, because this internal route
        // has no caller profile to attribute the group to.
        ProfileId superadmin = new ProfileId(0);
        return _userGroupService.createUserGroup(name, superadmin, tenantId);
    }
}
