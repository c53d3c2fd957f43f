/*
 * Maps one JSON element of the profile attribute configuration onto an object whose properties are
 * all bound through the JsonCreator constructor, with unknown JSON fields ignored. The optional
 * translatedValues map is turned into an immutable multimap.
 */
package de.braretix.people.business.profile.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.collect.ImmutableSetMultimap

/**
 * One attribute of the profile attribute configuration on "just.persons.profileAttributesConfig".
 * translatedValues maps a stored value to its translations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ProfileAttributeConfigKafkaModel @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("type") val type: String,
    @JsonProperty("visibleOnBadge") val isVisibleOnBadge: Boolean,
    @JsonProperty("searchable") val isSearchable: Boolean,
    @JsonProperty("facetable") val isFacetable: Boolean,
    @JsonProperty("clickable") val isClickable: Boolean,
    @JsonProperty("phoneNumber") val isPhoneNumber: Boolean,
    @JsonProperty("translatedValues") translatedValues: Map<String, Collection<String>>?,
) {
    /**
     * A null or missing map gives an empty multimap. Being a set multimap, duplicate translations
     * under one key collapse: "a" to ["x","x"] keeps one entry.
     */
    val translatedValues: ImmutableSetMultimap<String, String> =
        ImmutableSetMultimap.builder<String, String>().apply { translatedValues?.forEach { (k, v) -> putAll(k, v) } }.build()
}
