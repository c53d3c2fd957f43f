/*
 * Read-only request body with a link's uri and description, filled by Jackson through the
 * constructor's @JsonProperty names; because of ignoreUnknown, extra JSON properties are skipped
 * instead of making deserialization fail.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateLinkDto {
	private final String _uri;
	private final String _description;

	public CreateLinkDto(
			@JsonProperty("uri") final String uri,
			@JsonProperty("description") final String description) {
		// Values are stored as they arrive, with no check, so a JSON body that lacks "uri" or
		// "description" leaves that field null under Jackson's usual handling of absent
		// constructor properties.
		_uri = uri;
		_description = description;
	}

	@Nonnull
	public String getUri() {
		return _uri;
	}

	@Nonnull
	public String getDescription() {
		return _description;
	}

	/**
	 * Renders both fields through Guava's helper, giving output like CreateLinkDto{uri=...,
	 * description=...}.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("uri", _uri)
				.add("description", _description)
				.toString();
	}
}
