/*
 * Exposes tenant-scoped operations on external links and feature configuration, handing each one
 * to ExternalLinkService or ConfigService. Link operations first call authorizationContext.check
 * for the tenant, with MANAGE for writes and READ for listing, before the link service is reached.
 * New link text is escaped before it is passed on.
 */
package de.braretix.people.application

import com.google.common.collect.ImmutableSet
import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.application.utils.JustJavascriptUtils
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.externallink.model.LinkConfigCreateModel
import de.braretix.people.config.ConfigService
import de.braretix.people.config.FeatureConfig
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.TenantId
import org.springframework.stereotype.Service

@Service
class ConfigApplicationService(
    private val linkService: ExternalLinkService,
    private val configService: ConfigService
) {
    fun createExternalLink(
        tenantId: TenantId,
        createLinkDto: CreateLinkDto,
        authorizationContext: AuthorizationContext
    ): ExternalLinkId {
        authorizationContext.check(StaticAction.MANAGE, tenantId)
        // The creating profile comes from the caller's context, not from the request body.
        val linkCreator = authorizationContext.profileId
        // Both uri and description go through javaScriptEscape, so the link service receives the
        // escaped forms, not the raw input.
        val safeExternalLink = LinkConfigCreateModel(
            uri = escape(createLinkDto.uri),
            description = escape(createLinkDto.description),
        )
        return linkService.createExternalLink(tenantId, safeExternalLink, linkCreator)
    }

    fun getExternalLinks(tenantId: TenantId, authorizationContext: AuthorizationContext): List<ExternalLinkConfig> {
        authorizationContext.check(StaticAction.READ, tenantId)
        return linkService.getConfiguredLinks(tenantId)
    }

    fun deleteExternalLinks(
        tenantId: TenantId,
        linkIds: List<ExternalLinkId>,
        authorizationContext: AuthorizationContext
    ) {
        authorizationContext.check(StaticAction.MANAGE, tenantId)
        // Copying into an ImmutableSet collapses duplicate ids, e.g. [a, a, b] becomes {a, b}.
        linkService.deleteExternalLinks(tenantId, ImmutableSet.copyOf(linkIds))
    }

    /**
     * The tenant comes from authorizationContext.tenantId rather than from a parameter.
     */
    fun getFeatureConfig(authorizationContext: AuthorizationContext): FeatureConfig =
        configService.getFeatureConfig(authorizationContext.tenantId)

    private fun escape(input: String): String = JustJavascriptUtils.javaScriptEscape(input)
}
