/*
 * Connects the external link parser to the repository, one tenant per call. Creation validates the
 * request through the parser before anything is stored. Listing maps stored records to
 * configurations. Link building first reduces the data to single-valued fields and then asks the
 * parser to fill each configuration. Deletion passes straight to the repository.
 */
package de.braretix.people.business.externallink.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.business.externallink.ExternalLinkParser;
import de.braretix.people.business.externallink.ExternalLinkService;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.domain.externallink.ExternalLinkRepository;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkBO;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.externallink.ValidLinkInsertModel;
import de.braretix.people.domain.model.profile.ProfileId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ExternalLinkServiceImpl implements ExternalLinkService {
	private final ExternalLinkRepository _linkRepository;
	private final ExternalLinkParser _linkParser;

	@Autowired
	public ExternalLinkServiceImpl(final ExternalLinkRepository repository, final ExternalLinkParser linkParser) {
		_linkRepository = repository;
		_linkParser = linkParser;
	}

	@Override
	public ExternalLinkId createExternalLink(final TenantId tenantId, final LinkConfigCreateModel createModel,
			final ProfileId creator) {
		// An invalid URI throws IllegalArgumentException here, so the repository only receives a
		// validated model.
		final ValidLinkInsertModel insertModel = _linkParser.parseAndValidateCreateModel(createModel);
		return _linkRepository.createExternalLink(insertModel, tenantId, creator);
	}

	@Nonnull
	@Override
	public ImmutableList<ExternalLinkConfig> getConfiguredLinks(final TenantId tenantId) {
		final ImmutableList<ExternalLinkBO> storedLinkConfigs = _linkRepository.getAllExternalLinks(tenantId);

		// Each stored record keeps its id, URI and description, in the order the repository
		// returns them.
		return storedLinkConfigs.stream()
				.map(linkBO ->
						new ExternalLinkConfig(linkBO.getId(), linkBO.getUri(), linkBO.getDescription()))
				.collect(ImmutableList.toImmutableList());
	}

	@Nonnull
	@Override
	public ImmutableList<ValidExternalLink> getLinkFromConfigAndData(
			final List<ExternalLinkConfig> linkConfigs,
			final Map<String, Collection<String>> dataFields) {
		// Computed once and shared by every configuration.
		final ImmutableMap<String, String> singleValueFields = getSingleValueFields(dataFields);

		// A configuration whose URI still holds an unfilled placeholder gives an empty Optional
		// and is dropped; the rest keep their input order.
		return linkConfigs.stream()
				.map(config -> _linkParser.linkFromConfig(config, singleValueFields))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(ImmutableList.toImmutableList());
	}

	@Nonnull
	private static ImmutableMap<String, String> getSingleValueFields(
			final Map<String, Collection<String>> dataFields) {
		// Only fields with exactly one value can fill a placeholder. For example, {dept=[IT],
		// tags=[a, b], x=[]} becomes {dept=IT}, so a URI using {tags} or {x} yields no link.
		// Copying into a list gives index access to the single element of any Collection.
		return dataFields.entrySet().stream()
				.filter(kvp -> kvp.getValue().size() == 1)
				.collect(ImmutableMap.toImmutableMap(Map.Entry::getKey,
						kvp -> ImmutableList.copyOf(kvp.getValue()).get(0)));
	}

	@Override
	public void deleteExternalLinks(final TenantId tenantId, final ImmutableSet<ExternalLinkId> linkIds) {
		_linkRepository.deleteLinksById(tenantId, linkIds);
	}
}
