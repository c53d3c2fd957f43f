/*
 * Declares how external link URIs are validated when created and filled into concrete links later.
 * One method turns a create request into an insert model, one fills a configuration's URI from a
 * value map, and one lists the placeholder names that URI contains.
 */
package de.braretix.people.business.externallink;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.domain.model.externallink.ValidLinkInsertModel;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parses and validates {@link ExternalLinkConfig} and {@link LinkConfigCreateModel}s and constructs
 * them into {@link ValidExternalLink}s.
 */
@ParametersAreNonnullByDefault
public interface ExternalLinkParser {
	/**
	 * Signals an invalid request by throwing IllegalArgumentException instead of returning a
	 * value.
	 */
	@Nonnull
	ValidLinkInsertModel parseAndValidateCreateModel(final LinkConfigCreateModel model)
			throws IllegalArgumentException;

	/**
	 * Returns an empty Optional, never null, when no link can be built from the given values.
	 */
	@Nonnull
	Optional<ValidExternalLink> linkFromConfig(
			final ExternalLinkConfig linkConfig, final ImmutableMap<String, String> insertValues);

	@Nonnull
	ImmutableList<String> getPlaceholders(final ExternalLinkConfig linkConfig);
}
