// Stand-in for the maker's search library (search.shared): the switch for the central ("next") search;
// while it is off, SolrIndexQueue queues nothing.
package de.braretix.search.shared

interface SearchConfigProvider {
    val nextSearchEnabled: Boolean
}
