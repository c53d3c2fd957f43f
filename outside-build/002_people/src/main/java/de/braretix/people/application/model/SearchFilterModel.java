/*
 * A search filter made of an id and a list of string values, read from JSON either directly by
 * Jackson or through parse. The constructor normalises its input so the getters never return null:
 * a missing id becomes the empty string, and a missing list becomes an empty list.
 */
package de.braretix.people.application.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchFilterModel {

	/**
	 * A single shared mapper serves every call to parse. Jackson's ObjectMapper can be used from
	 * many threads for reading once it is configured, and it is never reconfigured here.
	 */
	private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();

	private final String _id;
	private final ImmutableList<String> _values;

	@JsonCreator
	public SearchFilterModel(
			@JsonProperty("id") final String id,
			@JsonProperty("values") final List<String> values) {
		_id = Strings.nullToEmpty(id);
		// Null elements are dropped, while order and duplicates are kept. For example, ["a", null,
		// "a"] becomes [a, a].
		_values = values != null
				? values //
						.stream() //
						.filter(Objects::nonNull) //
						.collect(com.google.common.collect.ImmutableList
								.toImmutableList())
				: ImmutableList.of();
	}

	@Nonnull
	public String getId() {
		return _id;
	}

	@Nonnull
	public ImmutableList<String> getValues() {
		return _values;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", _id)
				.add("values", _values.toString())
				.toString();
	}

	/**
	 * Turns Jackson's checked JsonProcessingException, which includes malformed JSON and mapping
	 * errors, into an unchecked IllegalArgumentException that keeps the original as its cause.
	 */
	@Nonnull
	public static SearchFilterModel parse(final String model) {
		try {
			return JSON_OBJECT_MAPPER.readValue(model, SearchFilterModel.class);
		} catch (final JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
