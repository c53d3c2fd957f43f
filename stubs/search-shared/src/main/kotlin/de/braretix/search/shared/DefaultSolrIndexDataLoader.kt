// Stand-in for the maker's search library (search.shared): base of an app's loader, which builds the central
// search documents for queued ids (null = delete) and lists all ids of a type for a reindex.
package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import java.util.stream.Stream

/** What a batch handed to [DefaultSolrIndexDataLoader.loadFullData] is about. */
class LoaderContext(val app: JustApp, val type: SearchType)

abstract class DefaultSolrIndexDataLoader(
    private val app: JustApp,
    private val justVersion: String,
    private val solrIndexQueue: SolrIndexQueue,
) {
    abstract fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?>

    abstract fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId>

    // Open, so that calls through a Spring proxy of the subclass reach the target's fields.
    open fun handledApp(): JustApp = app

    open fun handledVersion(): String = justVersion

    /** Queues every id of the given types (null entries are skipped) for a full index. */
    open fun handleReindexForTypes(types: Set<SearchType?>, tenantId: TenantId?) {
        types.filterNotNull().forEach { type ->
            val chunk = ArrayList<SearchableId>(CHUNK)
            getAllSearchableIdForType(type, tenantId).use { ids ->
                ids.forEach { id ->
                    chunk += id
                    if (chunk.size == CHUNK) solrIndexQueue.queueFullIndex(chunk.toList(), type).also { chunk.clear() }
                }
            }
            if (chunk.isNotEmpty()) solrIndexQueue.queueFullIndex(chunk, type)
        }
    }

    private companion object {
        const val CHUNK = 500
    }
}
