/*
 * Declares the checks that tell whether profile attribute names are known.
 */
package de.braretix.people.business.profile

interface AttributeNameValidator {
    fun attributeNamesAreValid(attributeNames: List<String>): Boolean
    fun attributeNameIsValid(attributeName: String): Boolean
}
