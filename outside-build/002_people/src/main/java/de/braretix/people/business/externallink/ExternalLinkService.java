/*
 * Declares tenant-scoped operations on external links: creating one from a request and its
 * creator's profile, listing a tenant's stored configurations, and deleting a set of them by id.
 * Building concrete links is a separate step: callers first fetch configurations and then pass
 * them together with per-field data values.
 */
package de.braretix.people.business.externallink;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.profile.ProfileId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Creates, validates, stores and constructs {@link ExternalLinkConfig}s
 * and {@link ValidExternalLink}s.
 */
@ParametersAreNonnullByDefault
public interface ExternalLinkService {

	@Nonnull
	ExternalLinkId createExternalLink(final TenantId tenantId, final LinkConfigCreateModel model,
			final ProfileId creator);

	@Nonnull
	ImmutableList<ExternalLinkConfig> getConfiguredLinks(final TenantId tenantId);

	/**
	 * Each data key may carry several values; the result holds only the links that could be fully
	 * built.
	 */
	@Nonnull
	ImmutableList<ValidExternalLink> getLinkFromConfigAndData(
			final List<ExternalLinkConfig> linkConfigs,
			final Map<String, Collection<String>> dataValues);

	/**
	 * Ids are given as a set, so each link is named at most once per call.
	 */
	void deleteExternalLinks(final TenantId tenantId, final ImmutableSet<ExternalLinkId> externalLinkIds);
}
