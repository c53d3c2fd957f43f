/*
 * Exposes the profile REST endpoints under api/profiles, and each handler delegates to one of two
 * services. SearchApplicationService handles searches, single lookups, the CSV export and the
 * birthday list, and ProfileApplicationService handles birthday reminders and absence data. Every
 * handler passes the AuthorizationContext on to its service call. The paged endpoints cap the
 * requested page size at MAX_LIMIT before delegating. Only the export writes the servlet response
 * itself, streaming bytes that the service produces.
 */
package de.braretix.people.controller

import com.google.common.base.Strings
import de.braretix.people.application.ProfileApplicationService
import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.model.AbsenceDto
import de.braretix.people.application.model.AbsenceNoteUpdateDto
import de.braretix.people.application.model.AbsenceStatusUpdateDto
import de.braretix.people.application.model.ProfileSearchModel
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.controller.model.ProfileAttributeSearchConfigurationDto
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import jakarta.servlet.http.HttpServletResponse
import java.io.BufferedOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("api/profiles")
class ProfileController(
    private val searchApplicationService: SearchApplicationService,
    private val profileApplicationService: ProfileApplicationService
) {
    companion object {
        /**
         * Builds the timestamp part of the export filename: a four-digit year, month and day, an
         * underscore, then hours, minutes and seconds, all zero-padded.
         */
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss")
        /**
         * Upper bound for the page size of all three paged endpoints, applied with coerceAtMost. A
         * limit of 500 becomes 100 and a limit of 30 stays 30. Only large values are changed: zero
         * or negative limits pass through as given.
         */
        private const val MAX_LIMIT = 100
    }

    /**
     * Returns the service's PagedResult unchanged, whereas the POST search below converts its
     * result to PagedResultModel.
     */
    @GetMapping
    fun getProfiles(
        authCtx: AuthorizationContext,
        @RequestParam(value = "query", required = false) query: String?,
        @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "50") limit: Int
    ): PagedResult<ProfileSearchResult?> {
        // A missing query becomes an empty string, so the service always gets a non-null search
        // string.
        // The GET search passes no search filter and no facet filter. Only the POST variant
        // supplies them.
        return searchApplicationService.allProfiles(
            authCtx,
            Strings.nullToEmpty(query),
            emptyList(),
            null,
            contextGroupId,
            null,
            offset,
            limit.coerceAtMost(MAX_LIMIT)
        )
    }

    @PostMapping
    fun searchProfiles(
        authCtx: AuthorizationContext,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "50") limit: Int,
        @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
        @RequestBody(required = false) requestSearchModel: ProfileSearchModel?
    ): PagedResultModel<ProfileSearchResult?> {
        // A request without a body is treated as ProfileSearchModel.EMPTY, so the POST search
        // still runs with that model's search string and filters.
        val profileSearchModel = if (requestSearchModel != null) requestSearchModel else ProfileSearchModel.EMPTY
        val searchString = profileSearchModel.searchString
        val searchFilter = profileSearchModel.searchFilter
        // Same call as the GET search, except that search string, search filters and facet filter
        // come from the body; the sixth argument is null in both.
        val result = searchApplicationService.allProfiles(
            authCtx,
            searchString,
            searchFilter,
            profileSearchModel.facetFilter,
            contextGroupId,
            null,
            offset,
            limit.coerceAtMost(MAX_LIMIT)
        )
        // Converts to the controller-level PagedResultModel through the toPagedResultModel
        // extension.
        return result.toPagedResultModel()
    }

    @GetMapping("/export")
    @Throws(IOException::class)
    fun exportProfiles(
        authCtx: AuthorizationContext,
        @RequestParam("locale") locale: String,
        @RequestParam(value = "groupId", required = false) groupId: UserGroupId?,
        @RequestParam(value = "query", required = false) query: String?,
        @RequestParam(value = "searchFilters", required = false) searchFilters: List<SearchFilterModel?>?,
        response: HttpServletResponse
    ) {
        // Checks and filters are validated before anything is written, so a refusal keeps its own
        // status and is not sent as an empty CSV.
        val inputStream = searchApplicationService.exportProfiles(
            authCtx,
            authCtx.tenantId,
            query ?: "",
            searchFilters ?: emptyList(),
            groupId,
            locale
        )
        // Taken from the server's default-zone clock, so the filename reflects server time, not
        // the caller's locale.
        val date = LocalDateTime.now()
        // Marks the body as a download, with a name of the form <timestamp>_people_export.csv.
        response.setHeader(
            "Content-Disposition",
            "attachment; filename=\"" + DATE_TIME_FORMATTER.format(date) + "_people_export.csv\""
        )
        response.setHeader("Content-Type", "text/csv")
        response.setHeader("Content-Transfer-Encoding", "binary")

        // use() closes the export stream and the buffered stream when the copy finishes or throws,
        // and with the latter the response output stream.
        inputStream.use { BufferedOutputStream(response.outputStream).use { bos ->
            val bufferLength = 1024
            // Fixed 1024-byte chunk used for the copy.
            val buf = ByteArray(bufferLength)
            var read: Int
            // copy the generated CSV into the response until the stream is exhausted
            while ((inputStream.read(buf).also { read = it }) > 0) {
                bos.write(buf, 0, read)
                // Flushing after each chunk pushes every 1024 bytes to the response at once
                // instead of letting them collect in the BufferedOutputStream.
                bos.flush()
            }
        } }
        // Forces any content still held in the response buffer out to the client and commits the
        // response.
        response.flushBuffer()
    }

    @GetMapping("/searchConfig")
    fun getSearchConfiguration(authCtx: AuthorizationContext): List<ProfileAttributeSearchConfigurationDto> {
        val tenantId: TenantId = authCtx.tenantId
        // Maps each attribute config to a DTO. A config without a search field yields a null id,
        // and the phone flag is true if either isPhoneNumber is set or the attribute type is
        // TEXT_PHONE.
        return searchApplicationService.getSearchConfiguration(authCtx, tenantId)
            .map { c: ProfileAttributeConfig ->
                ProfileAttributeSearchConfigurationDto(
                    c.name,
                    c.isVisibleOnBadge,
                    c.isSearchable,
                    c.isFacetable,
                    c.isClickable,
                    c.searchField.map { it.id }.orElse(null),
                    c.isSearchInFacetsSupported,
                    c.isTranslated,
                    c.isPhoneNumber || c.type == ProfileAttributeConfig.AttributeType.TEXT_PHONE
                )
            }
    }

    @GetMapping("/{profileId}")
    fun getProfile(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Profile {
        // Access rules for the profile are left to the service, which receives the caller's
        // context.
        return searchApplicationService.getProfile(authCtx, profileId)
    }

    @GetMapping("/{profileId}/groups")
    fun getProfileGroups(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Set<UserGroup> {
        return searchApplicationService.getProfileGroups(authCtx, profileId)
    }

    /**
     * POST and DELETE share this path: POST saves a birthday reminder keyed by reminderProfileId,
     * and DELETE removes it.
     */
    @PostMapping("/birthdayList/reminder/{reminderProfileId}")
    fun saveBirthdayReminderForProfile(
        authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId
    ) {
        profileApplicationService.saveBirthdayReminderForProfile(authCtx, reminderProfileId)
    }

    @DeleteMapping("/birthdayList/reminder/{reminderProfileId}")
    fun deleteBirthdayReminderForProfile(
        authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId
    ) {
        profileApplicationService.deleteBirthdayReminderForProfile(authCtx, reminderProfileId)
    }

    /**
     * currentDate is required and must be an ISO date such as yyyy-MM-dd; a missing or malformed
     * value fails parameter binding before the service is called.
     */
    @GetMapping("/birthdayList")
    fun getBirthdayProfiles(
        authCtx: AuthorizationContext,
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) @RequestParam("currentDate") currentDate: LocalDate,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "50") limit: Int
    ): PagedResult<BirthdayProfile?> {
        return searchApplicationService.getBirthdayList(
            authCtx, currentDate, offset, limit.coerceAtMost(MAX_LIMIT)
        )
    }

    @GetMapping("/{profileId}/absence")
    fun getAbsenceInformationForProfile(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): AbsenceDto {
        return profileApplicationService.getAbsenceInformation(authCtx, profileId)
    }

    @PostMapping("/{profileId}/absence/status")
    fun changeAbsenceStatus(
        authCtx: AuthorizationContext,
        @PathVariable profileId: ProfileId,
        @RequestBody absenceStatusUpdate: AbsenceStatusUpdateDto
    ): AbsenceDto {
        // Only the isAbsent flag of the body reaches the service; the updated absence data is
        // returned.
        return profileApplicationService.changeAbsenceStatus(authCtx, profileId, absenceStatusUpdate.isAbsent)
    }

    @PostMapping("/{profileId}/absence/note")
    fun changeAbsenceNote(
        authCtx: AuthorizationContext,
        @PathVariable profileId: ProfileId,
        @RequestBody absenceNoteUpdate: AbsenceNoteUpdateDto
    ): AbsenceDto {
        // Only the absenceNote field of the body is forwarded.
        return profileApplicationService.changeAbsenceNote(authCtx, profileId, absenceNoteUpdate.absenceNote)
    }

    /**
     * A POST carrying the IDs in the body serves as a bulk read. Because the body binds to a Set,
     * duplicate IDs collapse to one entry, and the result is keyed by profile ID.
     */
    @PostMapping("/absence")
    fun getAbsenceInformation(
        authCtx: AuthorizationContext,
        @RequestBody profileIds: Set<ProfileId>
    ): Map<ProfileId, AbsenceDto> {
        return profileApplicationService.getAbsenceInformation(authCtx, profileIds)
    }

}
