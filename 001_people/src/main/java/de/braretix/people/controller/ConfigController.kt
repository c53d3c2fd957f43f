/*
 * Serves the people web client's configuration and the tenant's external links under /api/config.
 * Each handler takes the tenant from the request's AuthorizationContext and passes it, with the
 * context itself, to ConfigApplicationService. config() combines several sources into one Config
 * object: the tenant's feature flags, the injected external search settings and three permission
 * checks. The link endpoints only pass values through, and the controller itself makes no checks
 * for them.
 */
package de.braretix.people.controller

import de.braretix.people.application.ConfigApplicationService
import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.config.ExternalSearchConfig
import de.braretix.people.controller.model.Config
import de.braretix.people.model.ExternalLinkId
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import io.swagger.v3.oas.annotations.Operation
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/config")
class ConfigController @Autowired constructor(
    private val configApplicationService: ConfigApplicationService,
    private val externalSearchConfig: ExternalSearchConfig
) {

    @GetMapping
    @Operation(summary = "Get the config object for the people webclient.")
    fun config(authCtx: AuthorizationContext): Config {
        val tenantId = authCtx.getTenantId()
        // The full link list is loaded only to tell whether any links exist. The client gets just
        // this flag and must call GET /links to read the links themselves.
        val hasConfiguredLinks = configApplicationService.getExternalLinks(tenantId, authCtx).isNotEmpty()
        val featureConfig = configApplicationService.getFeatureConfig(authCtx)
        // Config is built by position, so the arguments must stay in the order of its constructor
        // parameters. Swapping two of the Boolean flags still compiles but sends wrong values.
        return Config(
            authCtx.profileId,
            mayCreateUserGroups(authCtx),
            externalSearchConfig.externalSearchUrl,
            externalSearchConfig.externalSearchProfileFieldId,
            hasConfiguredLinks,
            mayManageTenant(authCtx),
            mayExportUsers(authCtx),
            featureConfig.isBirthdayListEnabled,
            featureConfig.isAbsenceStatusEnabled,
            featureConfig.isAbsenceNoteEnabled,
            featureConfig.absencePollingIntervalInMs
        )
    }

    /**
     * Creating user groups needs the write role of the PEOPLE core app, scoped to this tenant's
     * id.
     */
    private fun mayCreateUserGroups(authCtx: AuthorizationContext): Boolean {
        return authCtx.may(Role.writeApp(CoreApp.PEOPLE, authCtx.tenantId.id))
    }

    /**
     * Tenant management is checked against the manage role, keyed by the tenant id's string form
     * rather than an app-scoped role.
     */
    private fun mayManageTenant(authCtx: AuthorizationContext): Boolean {
        return authCtx.may(Role.manage(authCtx.tenantId.toString()))
    }

    /**
     * Exporting users needs the export role of the PEOPLE core app on this tenant.
     */
    private fun mayExportUsers(authCtx: AuthorizationContext): Boolean {
        return authCtx.may(Role.exportApp(CoreApp.PEOPLE, authCtx.tenantId.id))
    }

    @PostMapping(path = ["/link"])
    @Operation(summary = "Creates a link pointing to an external resource")
    fun createExternalLink(
        authCtx: AuthorizationContext,
        @RequestBody createLinkDto: CreateLinkDto
    ): ExternalLinkId {
        val tenantId = authCtx.getTenantId()
        // The result is the id the service assigns to the new link, which the client later uses to
        // delete it.
        return configApplicationService.createExternalLink(tenantId, createLinkDto, authCtx)
    }

    @GetMapping(path = ["/links"])
    @Operation(summary = "List all configured external links on a tenant")
    fun getExternalLinks(authCtx: AuthorizationContext): List<ExternalLinkConfig> {
        val tenantId = authCtx.getTenantId()
        return configApplicationService.getExternalLinks(tenantId, authCtx)
    }

    /**
     * The ids come in the body of a DELETE request and go to the service exactly as given. Empty
     * or duplicate lists are not handled here.
     */
    @DeleteMapping(path = ["/links"])
    @Operation(summary = "Delete all the given external links on the given tenant")
    fun deleteExternalLinks(authCtx: AuthorizationContext, @RequestBody linkIds: List<ExternalLinkId>) {
        val tenantId = authCtx.getTenantId()
        configApplicationService.deleteExternalLinks(tenantId, linkIds, authCtx)
    }
}
