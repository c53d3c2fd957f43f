/*
 * Validates link URIs that contain brace-delimited placeholders such as {firstName}, and fills
 * those placeholders from a value map. Creation rejects a blank URI, a URI with unequal numbers of
 * opening and closing braces, and placeholder names the attribute name validator refuses. Building
 * a link substitutes the values and returns nothing if any placeholder remains. Both paths find
 * placeholders with the same regex.
 */
package de.braretix.people.business.externallink.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.externallink.ExternalLinkParser;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.externallink.model.LinkConfigCreateModel;
import de.braretix.people.business.externallink.model.ValidExternalLink;
import de.braretix.people.business.profile.AttributeNameValidator;
import de.braretix.people.domain.model.externallink.ValidLinkInsertModel;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ExternalLinkParserImpl implements ExternalLinkParser {

	/**
	 * These delimiters feed the regex, the dangling check and the StringSubstitutor prefix and
	 * suffix, so changing them changes all three.
	 */
	private static final String TOKEN_START = "{";
	private static final String TOKEN_END = "}";

	/**
	 * The lookbehind and lookahead keep the braces out of the match, so only the name is captured.
	 * Only word characters count: 'a/{id}/{x y}' yields [id].
	 */
	private final Pattern _tokenMatchPattern =
			Pattern.compile("(?<=\\" + TOKEN_START + ")(\\w+)(?=" + TOKEN_END + ")");

	private final AttributeNameValidator _attributeNameValidator;

	@Autowired
	public ExternalLinkParserImpl(final AttributeNameValidator attributeNameValidator) {
		_attributeNameValidator = attributeNameValidator;
	}

	@Override
	public ValidLinkInsertModel parseAndValidateCreateModel(final LinkConfigCreateModel model)
			throws IllegalArgumentException {
		final String uri = model.getUri();

		if (StringUtils.isBlank(uri)) {
			throw new IllegalArgumentException("A uri can not be blank.");
		}
		// Only the counts are compared: 'a/{id' has one '{' and no '}', so it is rejected.
		if (hasDanglingDelimiters(uri)) {
			throw new IllegalArgumentException(
					"The URI '" + uri + "' contains dangling placeholder delimiters.");
		}

		final ImmutableList<String> placeholderAttributes = getPlaceholderAttributes(uri);

		if (!_attributeNameValidator.attributeNamesAreValid(placeholderAttributes)) {
			throw new IllegalArgumentException(
					"The parsed list of placeholders '["
							+ StringUtils.join(placeholderAttributes, ',')
							+ "]' contained invalid entries.");
		}

		return new ValidLinkInsertModel(uri, model.getDescription());
	}


	@Override
	public Optional<ValidExternalLink> linkFromConfig(
			final ExternalLinkConfig linkConfig, final ImmutableMap<String, String> insertValues) {
		// Map keys are placeholder names; a placeholder without a matching key is left in the URI
		// unchanged.
		final StringSubstitutor substitutor =
				new StringSubstitutor(insertValues, TOKEN_START, TOKEN_END);

		final String uri = substitutor.replace(linkConfig.getPlaceholderUri());

		// A placeholder left after substitution means a value was missing. For example,
		// 'x/{id}/{dept}' with only id given keeps '{dept}', so no link is returned.
		final ImmutableList<String> unfilledPlaceholders = getPlaceholderAttributes(uri);
		if (!unfilledPlaceholders.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new ValidExternalLink(uri, linkConfig.getDescription()));
	}

	@Nonnull
	@Override
	public ImmutableList<String> getPlaceholders(final ExternalLinkConfig linkConfig) {
		return getPlaceholderAttributes(linkConfig.getPlaceholderUri());
	}

	@Nonnull
	private ImmutableList<String> getPlaceholderAttributes(final String input) {
		final Matcher tokenMatcher = _tokenMatchPattern.matcher(input);
		final ImmutableList.Builder<String> resultBuilder = new ImmutableList.Builder<>();
		// find() walks left to right, so names come back in URI order and repeats are kept.
		while (tokenMatcher.find()) {
			resultBuilder.add(tokenMatcher.group());
		}
		return resultBuilder.build();
	}

	private boolean hasDanglingDelimiters(final String input) {
		final long startDelimitersCount = input.chars().filter(c -> c == TOKEN_START.charAt(0)).count();
		final long endDelimitersCount = input.chars().filter(c -> c == TOKEN_END.charAt(0)).count();

		return startDelimitersCount != endDelimitersCount;
	}
}
