/*
 * Bundles search text, filters and an optional facet filter; EMPTY has none of them.
 */
package de.braretix.people.application.model

data class ProfileSearchModel(val searchString: String, val searchFilter: List<SearchFilterModel>, val facetFilter: FacetFilterModel?) {
    companion object {
        @JvmField
        val EMPTY = ProfileSearchModel("", emptyList(), null)
    }
}
