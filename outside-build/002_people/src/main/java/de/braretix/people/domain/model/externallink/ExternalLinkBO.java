/*
 * Immutable record of an external link: its id, the URI, the tenant it belongs to, the profile
 * that created it and a description.
 */
package de.braretix.people.domain.model.externallink;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ExternalLinkBO {
    private final ExternalLinkId _id;
    private final String _uri;
    private final TenantId _tenantId;
    private final ProfileId _creatorId;
    private final String _description;

    /**
     * Parameters are non-null only by the package default annotation; nothing is checked here, and
     * the getters return exactly what was passed.
     */
    public ExternalLinkBO(ExternalLinkId id,
                          String uri,
                          TenantId tenantId,
                          ProfileId creatorId,
                          String description) {
        _id = id;
        _uri = uri;
        _tenantId = tenantId;
        _creatorId = creatorId;
        _description = description;
    }

    @Nonnull
    public ExternalLinkId getId() {
        return _id;
    }

    @Nonnull
    public String getUri() {
        return _uri;
    }

    @Nonnull
    public TenantId getTenantId() {
        return _tenantId;
    }

    @Nonnull
    public ProfileId getCreatorId() {
        return _creatorId;
    }

    @Nonnull
    public String getDescription() {
        return _description;
    }
}
