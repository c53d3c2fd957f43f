/*
 * Exposes maintenance endpoints under /internal, and @Hidden keeps them out of the generated
 * OpenAPI description. They cover publishing and reindexing user groups, reading a version string
 * and a membership checksum, and toggling per-tenant feature flags. Each flag has a read endpoint
 * that wraps one Boolean from ConfigService.getFeatureConfig in a small response object. Each flag
 * also has enable and disable POSTs that call the matching ConfigService setter with true or
 * false.
 */
package de.braretix.people.controller

import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.config.ConfigService
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal")
@Hidden
class InternalPeopleController(
    private val userGroupService: UserGroupService,
    private val searchService: SearchService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val configService: ConfigService
) {

    @PostMapping("publish/groups")
    fun publishUserGroups() {
        // Publishing goes through a Spring application event whose source is this controller. The
        // work is done by whatever listens for InternalPublishAllUsergroupsEvent, not by this
        // method.
        applicationEventPublisher.publishEvent(InternalPublishAllUsergroupsEvent(this))
    }

    @PostMapping("reindex/groups")
    fun reindexUserGroups() {
        // Unlike publishing, reindexing calls the search service directly within this request.
        searchService.reindexAllGroups()
    }

    @PostMapping("status")
    fun status() {
    }

    @GetMapping(value = ["version"], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun version(): String {
        // The version is a fixed literal returned as plain text, so it changes only when this line
        // is edited.
        return "26.9.9-5290"
    }

    @GetMapping("/{tenantId}/allUsersGroup")
    fun getAllTenantUsersGroup(@PathVariable tenantId: TenantId): UserGroupId {
        // The tenant id is bound from the path segment. The response is whatever UserGroupId
        // createOrGetAllTenantUsersGroup yields for that tenant.
        return userGroupService.createOrGetAllTenantUsersGroup(tenantId)
    }

    @GetMapping(value = ["/userGroupMembershipChecksum"], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun getUserGroupMembershipChecksum(): String {
        // The checksum is returned as plain text, exactly as the service computes it.
        return userGroupService.getUserGroupMembershipChecksum()
    }

    @GetMapping("/{tenantId}/birthdayList")
    fun getBirthdayListConfig(
        @PathVariable tenantId: TenantId
    ): BirthdayListConfig {
        return BirthdayListConfig(configService.getFeatureConfig(tenantId).isBirthdayListEnabled)
    }

    @PostMapping("/{tenantId}/birthdayList/enable")
    fun enableBirthdayList(
        @PathVariable tenantId: TenantId
    ) {
        // Enable and disable are separate POSTs with no request body. Repeating one of them just
        // sets the same value again.
        configService.setBirthdayListEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/birthdayList/disable")
    fun disableBirthdayList(
        @PathVariable tenantId: TenantId
    ) {
        configService.setBirthdayListEnabled(tenantId, false)
    }

    @GetMapping("/{tenantId}/absence/status")
    fun getAbsenceStatusConfig(
        @PathVariable tenantId: TenantId
    ): AbsenceConfig {
        // The absence status and absence note reads both return AbsenceConfig, so their JSON looks
        // the same and only the path tells them apart.
        return AbsenceConfig(configService.getFeatureConfig(tenantId).isAbsenceStatusEnabled)
    }

    @PostMapping("/{tenantId}/absence/status/enable")
    fun enableAbsence(
        @PathVariable tenantId: TenantId
    ) {
        configService.setAbsenceStatusEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/absence/status/disable")
    fun disableAbsence(
        @PathVariable tenantId: TenantId
    ) {
        configService.setAbsenceStatusEnabled(tenantId, false)
    }

    @GetMapping("/{tenantId}/absence/note")
    fun getAbsenceNoteConfig(
        @PathVariable tenantId: TenantId
    ): AbsenceConfig {
        return AbsenceConfig(configService.getFeatureConfig(tenantId).isAbsenceNoteEnabled)
    }

    @PostMapping("/{tenantId}/absence/note/enable")
    fun enableAbsenceNote(
        @PathVariable tenantId: TenantId
    ) {
        configService.setAbsenceNoteEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/absence/note/disable")
    fun disableAbsenceNote(
        @PathVariable tenantId: TenantId
    ) {
        configService.setAbsenceNoteEnabled(tenantId, false)
    }

    /**
     * This is the response body for flag reads, serialized as an object with a single enabled
     * field.
     */
    data class BirthdayListConfig(
        val enabled: Boolean
    )

    data class AbsenceConfig(
        val enabled: Boolean
    )
}
