/*
 * Holds one page of query results (its offset, total row count, the rows and facet values per
 * search field) and can turn that page into a controller model or map its rows to another type.
 */
package de.braretix.people.model

import de.braretix.people.business.search.model.SearchField
import de.braretix.people.controller.model.PagedResultModel

class PagedResult<T>(
    val offset: Long,
    val totalCount: Long,
    val rows: List<T>,
    val facets: Map<SearchField, List<String>>
) {
    /**
     * For pages without facets; passes an empty facet map.
     */
    constructor(offset: Long, totalCount: Long, rows: List<T>) : this(offset, totalCount, rows, mapOf())

    fun toPagedResultModel(): PagedResultModel<T> {
        // The rows are copied into a new list, and each facet key is replaced by its SearchField
        // id; if two fields share an id, associate keeps the later entry.
        return PagedResultModel(
            offset,
            totalCount,
            rows.map { it },
            facets
                .asSequence()
                .map { it.key.id to it.value }
                .associate { it }
        )
    }

    fun <R> map(transform: (T) -> R): PagedResult<R> {
        return PagedResult(offset, totalCount, rows.map(transform), facets)
    }

    /**
     * Rows for which transform returns null are dropped, while offset and totalCount stay the
     * same, so the page can hold fewer rows than before.
     */
    fun <R> mapNotNull(transform: (T) -> R?): PagedResult<R> {
        return PagedResult(offset, totalCount, rows.mapNotNull(transform), facets)
    }
}
