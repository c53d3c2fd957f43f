// Stand-in for the maker's search library (search.shared): the app whose documents a loader writes.
package de.braretix.search.shared.model

enum class JustApp { PEOPLE }
