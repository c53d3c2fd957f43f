/*
 * Describes how a person attribute maps to search-index names: the attribute, a short tag, a facet
 * field and a filter field. Four fixed fields cover name and title attributes. Dynamic attributes
 * get fields built from prefixed names, with a phone-number filter prefix when the attribute is
 * also searchable. The private constructor limits instances to these factories.
 */
package de.braretix.people.business.search.model

import de.braretix.people.business.search.solr.PeopleSolrField

class SearchField private constructor(
    val id: String,
    val attributeName: String,
    val tag: String,
    val facet: String,
    val filter: String,
) {
    // Facet maps keyed by SearchField (PagedResult.facets) are written to JSON with this as key.
    override fun toString() = id

    companion object {
        val FirstName = SearchField(
            id = "firstName",
            attributeName = "firstName",
            tag = "fn",
            facet = "firstName",
            filter = "firstName",
        )

        val LastName = SearchField(
            id = "lastName",
            attributeName = "lastName",
            tag = "ln",
            facet = "lastName",
            filter = "lastName",
        )

        val Title = SearchField(
            id = "title",
            attributeName = "title",
            tag = "ti",
            facet = "title",
            filter = "title",
        )

        val AdditionalTitle = SearchField(
            id = "additionalTitle",
            attributeName = "additionalTitle",
            tag = "ati",
            facet = "additionalTitle",
            filter = "additionalTitle",
        )

        /**
         * For attributeName "room", the id becomes "da_room" and the tag "troom"; the facet always
         * uses the dynamic facet prefix.
         */
        fun dynamic(attributeName: String, isPhoneNumber: Boolean, isSearchable: Boolean): SearchField =
            SearchField(
                id = ID_PREFIX + attributeName,
                attributeName = attributeName,
                tag = "t$attributeName",
                facet = PeopleSolrField.PROFILE_FACET_DYNAMIC_PREFIX + attributeName,
                filter = if (isSearchable && isPhoneNumber) {
                    PeopleSolrField.PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX + attributeName
                } else {
                    PeopleSolrField.PROFILE_DYNAMIC_PREFIX + attributeName
                },
            )

        private const val ID_PREFIX = "da_"
    }
}
