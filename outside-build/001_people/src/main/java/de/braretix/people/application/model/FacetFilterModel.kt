/*
 * Pairs a facet filter's id with one selected value.
 */
package de.braretix.people.application.model

data class FacetFilterModel(val id: String, val value: String)
