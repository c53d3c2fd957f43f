// Stand-in for the maker's search library (search.shared): the kinds of documents in the central search.
package de.braretix.search.shared.model

enum class SearchType { PROFILE, USER_GROUP }
