/*
 * Holds a link's URI and description, bound from JSON while ignoring unknown fields.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class CreateLinkDto(val uri: String, val description: String)
