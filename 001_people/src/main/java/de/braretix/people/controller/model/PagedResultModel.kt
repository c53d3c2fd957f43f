/*
 * Wraps one page of rows with its offset, total count and optional facets, which default to empty.
 */
package de.braretix.people.controller.model

data class PagedResultModel<T>(
    val offset: Long,
    val totalCount: Long,
    val rows: List<T>,
    val facets: Map<String, List<String>> = emptyMap()
)
