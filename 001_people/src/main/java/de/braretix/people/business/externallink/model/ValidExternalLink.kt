package de.braretix.people.business.externallink.model

/**
 * All necessary information to display the given external link
 */
data class ValidExternalLink(val uri: String, val description: String)
