/*
 * Implements Spring Data Pageable with a raw row offset and limit rather than page numbers, so a
 * page can start at any row; the navigation methods return adjusted copies instead of changing
 * this one.
 */
package de.braretix.people.application.utils

import java.io.Serializable

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

data class OffsetBasedPageRequest(
    private val offset: Long = 0,
    private val limit: Int = 50,
    private val sort: Sort = Sort.unsorted(),
    ) : Pageable, Serializable {

    init {
        require(offset >= 0)
        require(limit >= 0)
    }
    /**
     * The division rounds down, so offset 120 and limit 50 give page 2. A limit of 0 returns 0
     * rather than dividing by zero, and toIntExact throws if the page number exceeds the Int
     * range.
     */
    override fun getPageNumber(): Int = if (limit == 0) 0 else Math.toIntExact(offset / limit)

    override fun getPageSize(): Int = limit

    override fun getOffset(): Long = offset

    override fun getSort(): Sort = sort

    override fun next(): Pageable = copy(offset = offset + limit)

    override fun previousOrFirst(): Pageable =
        if (hasPrevious()) {
            copy(offset = offset - limit)
        } else {
            first()
        }

    override fun first(): Pageable = copy(offset = 0)

    /**
     * With offset 30 and limit 50 there is no previous page, so previousOrFirst falls back to
     * offset 0.
     */
    override fun hasPrevious(): Boolean = offset >= limit
    override fun withPage(pageNumber: Int): Pageable = copy(offset = pageNumber.toLong() * limit)
}
