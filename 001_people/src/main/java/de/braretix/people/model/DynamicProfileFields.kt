/*
 * Wraps named profile fields that each hold several strings, and Jackson writes the map's entries
 * as top-level JSON properties.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonCreator

data class DynamicProfileFields
@JsonCreator
constructor(
    @get:JsonAnySetter
    @get:JsonAnyGetter
    val fields: Map<String, Collection<String>>
)
