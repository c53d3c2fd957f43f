/*
 * Turns a search read model into a Profile view by copying its static fields and dynamic field
 * map. The overload that takes link configurations asks the external link service to resolve valid
 * links from those configurations and the profile's fields. The other overload, and a profile with
 * no fields, get an empty link list.
 */
package de.braretix.people.business.profile.impl;

import com.google.common.collect.ImmutableList;

import de.braretix.people.business.externallink.ExternalLinkService;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.business.profile.ProfileService;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ProfileServiceImpl implements ProfileService {

	private final ExternalLinkService _externalLinkService;

	public ProfileServiceImpl(
		final ExternalLinkService externalLinkService
	) {
		_externalLinkService = externalLinkService;
	}

	@Override
	public Profile getProfile(final ProfileSearchReadModel profileSearchReadModel) {
		// Never consults the link service.
		return createProfile(profileSearchReadModel, ImmutableList.of());
	}

	@Override
	public Profile getProfile(final ProfileSearchReadModel profileSearchReadModel,
		final ImmutableList<ExternalLinkConfig> configuredLinks) {
		final Map<String, Collection<String>> fields = profileSearchReadModel.getFields();
		// With no field data, the link service is not called at all.
		if (fields.isEmpty()) {
			return createProfile(profileSearchReadModel, ImmutableList.of());
		}
		final ImmutableList<ValidExternalLink> links =
			_externalLinkService.getLinkFromConfigAndData(configuredLinks, fields);
		return createProfile(profileSearchReadModel, links);
	}

	@Nonnull
	private Profile createProfile(final ProfileSearchReadModel readModel, final ImmutableList<ValidExternalLink> links) {
		return new Profile(
			readModel.getId(),
			readModel.getFirstName(),
			readModel.getLastName(),
			readModel.getTitle(),
			readModel.getAdditionalTitle(),
			readModel.getProfileHash(),
			readModel.getImageUrl(),
			readModel.isBlocked(),
			readModel.isActive(),
			readModel.getFields(),
			links
		);
	}
}
