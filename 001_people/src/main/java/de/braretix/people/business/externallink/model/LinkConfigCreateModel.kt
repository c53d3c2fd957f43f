/*
 * Carries a URI and a description exactly as given; the constructor does not check or change
 * either value.
 */
package de.braretix.people.business.externallink.model

data class LinkConfigCreateModel(val uri: String, val description: String) {
}
