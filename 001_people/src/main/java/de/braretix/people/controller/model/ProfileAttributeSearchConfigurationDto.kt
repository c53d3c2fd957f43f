/*
 * Lists flags for one named profile attribute's search and display behaviour, plus a nullable
 * search field id.
 */
package de.braretix.people.controller.model

class ProfileAttributeSearchConfigurationDto(
    val name: String,
    val isVisibleOnBadge: Boolean,
    val isSearchable: Boolean,
    val isFacetable: Boolean,
    val isClickable: Boolean,
    val searchFieldId: String?,
    val isSearchInFacetSupported: Boolean,
    val isTranslated: Boolean,
    val isPhoneNumber: Boolean
)
