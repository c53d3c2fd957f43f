package de.braretix.people.domain.externallink;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkBO;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.externallink.ValidLinkInsertModel;
import de.braretix.people.domain.model.profile.ProfileId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Allows you to modify and read data related to external links. Whenever the
 * repository method has a {@link TenantId} argument, only data related to that
 * tenant is allowed to be affected.
 *
 * @see ExternalLinkId
 */
@ParametersAreNonnullByDefault
public interface ExternalLinkRepository {

    /**
     * Allows you to create an external link. TenantId is the id of the tenant
     * the profile belongs to. In order to successful create a link, you need to
     * provide a ProfileId with the tenantId of the passed tenantId.
     *
     * @param linkInsertModel The model to insert.
     * @param tenantId        The tenant to insert into.
     * @param creator         The profile that triggered this call. Must be in this tenant.
     * @return a non-null {@link ExternalLinkId}
     * @throws IllegalArgumentException if the creatorId doesn't belong to
     *                                  that tenantId.
     */
    @Nonnull
    ExternalLinkId createExternalLink(
        final ValidLinkInsertModel linkInsertModel,
        final TenantId tenantId,
        final ProfileId creator
    ) throws IllegalArgumentException;

    /**
     * @param tenantId The tenant to fetch the data for.
     * @return All external links for the tenantId
     */
    @Nonnull
    ImmutableList<ExternalLinkBO> getAllExternalLinks(
        final TenantId tenantId
    );

    /**
     * Allows you to delete external links.
     *
     * @param tenantId            The tenant to delete the data for.
     * @param externalLinkIds A list of ids to delete.
     */
    void deleteLinksById(
        final TenantId tenantId,
        final ImmutableSet<ExternalLinkId> externalLinkIds
    );
}
