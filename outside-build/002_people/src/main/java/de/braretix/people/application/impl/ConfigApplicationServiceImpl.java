/*
 * Manages external links by checking the caller's permission on the tenant and then delegating to
 * ExternalLinkService. Creating and deleting require the MANAGE action, while listing needs only
 * READ. Each check runs before the link service is called, so a failing check leaves stored links
 * untouched. The URI and description of a new link are JavaScript-escaped before they are passed
 * on, and the calling profile is recorded as the link's creator.
 */
package de.braretix.people.application.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.application.ConfigApplicationService;
import de.braretix.people.application.model.CreateLinkDto;
import de.braretix.people.application.utils.JustJavascriptUtils;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.business.externallink.ExternalLinkService;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.profile.ProfileId;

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
	public ExternalLinkId createExternalLink(final TenantId tenantId, final CreateLinkDto createLinkDto,
			final AuthorizationContext authorizationContext) {
		authorizationContext.check(StaticAction.MANAGE, tenantId);
		final ProfileId linkCreator = authorizationContext.getProfileId();
		// Both user-supplied fields are escaped here, so ExternalLinkService only ever receives
		// the escaped form from this path.
		final LinkConfigCreateModel safeExternalLink = new LinkConfigCreateModel(escape(createLinkDto.getUri()),
				escape(createLinkDto.getDescription()));

		return _linkService.createExternalLink(tenantId, safeExternalLink, linkCreator);
	}

	@Override
	@Nonnull
	public ImmutableList<ExternalLinkConfig> getExternalLinks(final TenantId tenantId,
			final AuthorizationContext authorizationContext) {
		authorizationContext.check(StaticAction.READ, tenantId);
		return _linkService.getConfiguredLinks(tenantId);
	}

	@Override
	public void deleteExternalLinks(final TenantId tenantId, final List<ExternalLinkId> linkIds,
			final AuthorizationContext authorizationContext) {
		authorizationContext.check(StaticAction.MANAGE, tenantId);
		// ImmutableSet.copyOf drops duplicate ids and keeps first-occurrence order. A null id in
		// the list throws NullPointerException.
		_linkService.deleteExternalLinks(tenantId, ImmutableSet.copyOf(linkIds));

	}

	@Nonnull
	private String escape(final String input) {
		return JustJavascriptUtils.javaScriptEscape(input);
	}
}
