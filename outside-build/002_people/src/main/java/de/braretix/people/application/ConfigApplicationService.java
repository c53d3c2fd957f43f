/*
 * Declares tenant-scoped management of external links: create one from a CreateLinkDto, list those
 * configured for a tenant, and delete several by id, each call made on behalf of an
 * AuthorizationContext.
 */
package de.braretix.people.application;

import com.google.common.collect.ImmutableList;

import de.braretix.people.application.model.CreateLinkDto;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ConfigApplicationService {

	/**
	 * Returns the id under which the new link was stored.
	 */
	@Nonnull
	ExternalLinkId createExternalLink(TenantId tenantId, CreateLinkDto createLinkDto,
			AuthorizationContext authorizationContext);

	@Nonnull
	ImmutableList<ExternalLinkConfig> getExternalLinks(TenantId tenantId, AuthorizationContext authorizationContext);

	/**
	 * Deletes the given ids within the tenant. The implementation collapses duplicate ids before
	 * deleting.
	 */
	void deleteExternalLinks(TenantId tenantId, List<ExternalLinkId> linkIds,
			AuthorizationContext authorizationContext);
}
