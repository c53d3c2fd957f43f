/*
 * Manages a tenant's configured external links: creation and deletion require MANAGE on the
 * tenant, listing requires READ. Before storage the link's uri and description are passed through
 * JavaScript escaping, and the creating caller's profile id is recorded with the link. The actual
 * storage and lookup are delegated to ExternalLinkService.
 */
package de.braretix.people.application.impl;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.application.ConfigApplicationService;
import de.braretix.people.application.model.CreateLinkDto;
import de.braretix.people.application.utils.JustJavascriptUtils;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.business.externallink.ExternalLinkService;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.model.ExternalLinkId;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ConfigApplicationServiceImpl implements ConfigApplicationService {

    private final ExternalLinkService _linkService;

    @Autowired
    public ConfigApplicationServiceImpl(final ExternalLinkService linkService) {
        _linkService = linkService;
    }

    @Override
    public ExternalLinkId createExternalLink(
            final TenantId tenantId, final CreateLinkDto createLinkDto, final AuthorizationContext authorizationContext) {
        authorizationContext.check(StaticAction.MANAGE, tenantId);
        // The link is attributed to the caller's own profile, not to any id in the request body.
        final ProfileId linkCreator = authorizationContext.getProfileId();

        // Both uri and description are escaped before the model is built, so the stored values are
        // the escaped forms.
        final LinkConfigCreateModel safeExternalLink =
                new LinkConfigCreateModel(escape(createLinkDto.getUri()), escape(createLinkDto.getDescription()));

        return _linkService.createExternalLink(tenantId, safeExternalLink, linkCreator);
    }

    @Nonnull
    @Override
    public List<ExternalLinkConfig> getExternalLinks(
            final TenantId tenantId, final AuthorizationContext authorizationContext) {
        authorizationContext.check(StaticAction.READ, tenantId);
        return _linkService.getConfiguredLinks(tenantId);
    }

    @Override
    public void deleteExternalLinks(
            final TenantId tenantId,
            final List<ExternalLinkId> linkIds,
            final AuthorizationContext authorizationContext) {
        authorizationContext.check(StaticAction.MANAGE, tenantId);
        // Ids are copied into a set, so a repeated id in the request is passed on only once.
        _linkService.deleteExternalLinks(tenantId, ImmutableSet.copyOf(linkIds));
    }

    @Nonnull
    private String escape(final String input) {
        return JustJavascriptUtils.javaScriptEscape(input);
    }
}
