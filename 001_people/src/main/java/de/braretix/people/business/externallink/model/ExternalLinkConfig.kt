package de.braretix.people.business.externallink.model

import de.braretix.people.model.ExternalLinkId

/**
 * External link whose URI still contains a placeholder, together with its description
 */
data class ExternalLinkConfig(
        val id: ExternalLinkId,
        val placeholderUri: String,
        val description: String
)
