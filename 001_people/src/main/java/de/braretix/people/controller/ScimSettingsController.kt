/*
 * Serves the tenant's settings for user group import via SCIM as a GET and a PUT under
 * /api/scim/settings. Both check the manage role for the caller's own tenant before touching
 * ConfigService. The PUT writes only the fields that were supplied and then re-reads the feature
 * config, so both endpoints return the stored state.
 */
package de.braretix.people.controller

import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.config.ConfigService
import de.braretix.people.model.TenantId
import de.braretix.permission.client.model.Role
import io.swagger.v3.oas.annotations.Operation
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/scim/settings")
class ScimSettingsController(private val configService: ConfigService) {

    /**
     * A null field means "leave unchanged", so an empty body writes nothing and just returns the
     * current settings.
     */
    data class ScimSettingsUpdate (
        val overrideJustGroups: Boolean?,
    )

    data class ScimSettings (
        val overrideJustGroups: Boolean,
    )

    @GetMapping
    @Operation(summary = "Get settings for user group import via SCIM.")
    fun getScimSettings(authCtx: AuthorizationContext): ScimSettings {
        val tenantId = authCtx.tenantId
        /**
         * The role check runs before the feature config is read.
         */
        authCtx.check(Role.manage(tenantId.toString()))
        return getScimSettings(tenantId)
    }



    @PutMapping
    @Operation(summary = "Update settings for user group import via SCIM.")
    fun updateScimSettings(
        @RequestBody scimSettings: ScimSettingsUpdate,
        authCtx: AuthorizationContext,
    ): ScimSettings {
        val tenantId = authCtx.tenantId
        authCtx.check(Role.manage(tenantId.toString()))

        // The setting is written only when a value was supplied.
        scimSettings.overrideJustGroups?.let { configService.setScimOverrideJustGroups(tenantId, it) }
        return getScimSettings(tenantId)
    }

    /**
     * Shared by both endpoints to build the response from the stored feature config.
     */
    private fun getScimSettings(tenantId: TenantId): ScimSettings {
        val featureConfig = configService.getFeatureConfig(tenantId)
        return ScimSettings(overrideJustGroups = featureConfig.scimOverrideJustGroups)
    }


}
