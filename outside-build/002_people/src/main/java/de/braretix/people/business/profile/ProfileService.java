/*
 * Contract for building a Profile from a profile search read model, with or without a list of
 * external link configurations. Both overloads promise a non-null result.
 */
package de.braretix.people.business.profile;

import com.google.common.collect.ImmutableList;

import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ProfileService {

    @Nonnull
    Profile getProfile(ProfileSearchReadModel profileModel,
        ImmutableList<ExternalLinkConfig> externalLinkConfigs);

    @Nonnull
    Profile getProfile(ProfileSearchReadModel profileReadModel);
}
