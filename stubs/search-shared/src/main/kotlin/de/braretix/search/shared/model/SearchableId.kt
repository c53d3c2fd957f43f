// Stand-in for the maker's search library (search.shared): an id in the central search, canonically "TYPE,value"
// (e.g. "PROFILE,42", "USER_GROUP,<uuid>").
package de.braretix.search.shared.model

data class SearchableId(val type: String, val value: String) {
    val canonicalId: String get() = "$type,$value"

    override fun toString() = canonicalId

    companion object {
        @JvmStatic
        fun fromCanonicalId(canonicalId: String): SearchableId {
            val comma = canonicalId.indexOf(',')
            require(comma > 0 && comma < canonicalId.length - 1) { "Not a canonical id: $canonicalId" }
            return SearchableId(canonicalId.substring(0, comma), canonicalId.substring(comma + 1))
        }
    }
}
