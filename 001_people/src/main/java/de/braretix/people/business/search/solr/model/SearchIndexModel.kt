/*
 * Marks the types that can be indexed. Because the interface is sealed, its implementations must
 * be in this module and package.
 */
package de.braretix.people.business.search.solr.model

sealed interface SearchIndexModel
