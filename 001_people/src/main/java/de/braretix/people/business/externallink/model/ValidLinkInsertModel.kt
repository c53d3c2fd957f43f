package de.braretix.people.business.externallink.model

/**
 * Insert values of a valid external link
 */
class ValidLinkInsertModel(val uri: String, val description: String) {

}
