// Stand-in for the maker's search library (search.shared): consumes the index queue topic in batches, has the
// app's loader build the documents and writes them to the central Solr core, deleting ids loaded as null.
// A record with key "REINDEX" (or "REINDEX,<tenant uuid>") and a search type as value reindexes that type.
package de.braretix.search.shared

import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.errors.WakeupException
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.SmartLifecycle
import java.time.Duration
import java.util.Date
import java.util.Properties
import java.util.UUID

class SolrIndexHandler(
    private val consumerConfig: Properties,
    private val topic: String,
    private val centralUrl: String,
    private val loaders: ObjectProvider<DefaultSolrIndexDataLoader>,
) : SmartLifecycle {
    @Volatile private var running = false
    @Volatile private var consumer: KafkaConsumer<String, String>? = null
    private var thread: Thread? = null

    override fun start() {
        val loader = loaders.getIfUnique() ?: return log.warn("No unique DefaultSolrIndexDataLoader, index queue not handled")
        running = true
        thread = Thread({ poll(loader) }, "solr-index-handler").apply { isDaemon = true; start() }
    }

    override fun stop() {
        running = false
        consumer?.wakeup()
        thread?.join(10_000)
    }

    override fun isRunning() = running

    private fun poll(loader: DefaultSolrIndexDataLoader) = HttpJdkSolrClient.Builder(centralUrl).build().use { solr ->
        KafkaConsumer<String, String>(consumerConfig).use { c ->
            consumer = c
            c.subscribe(listOf(topic))
            while (running) {
                val records = try { c.poll(Duration.ofSeconds(1)) } catch (e: WakeupException) { break }
                if (records.isEmpty) continue
                try {
                    handle(records, loader, solr)
                    c.commitSync()
                } catch (e: Exception) {
                    log.error("Indexing {} queued records failed, retrying", records.count(), e)
                    records.partitions().forEach { c.seek(it, records.records(it).first().offset()) }
                    Thread.sleep(RETRY_MS)
                }
            }
        }
    }

    private fun handle(records: ConsumerRecords<String, String>, loader: DefaultSolrIndexDataLoader, solr: SolrClient) {
        val (reindex, queued) = records.filter { it.key() != null && it.value() != null }.partition { it.key().startsWith(REINDEX) }
        reindex.forEach { r ->
            val tenant = r.key().substringAfter(',', "").takeIf { it.isNotEmpty() }?.let { TenantId(UUID.fromString(it)) }
            loader.handleReindexForTypes(setOf(SearchType.valueOf(r.value())), tenant)
        }
        queued.groupBy({ SearchType.valueOf(it.value()) }, { SearchableId.fromCanonicalId(it.key()) }).forEach { (type, ids) ->
            val docs = loader.loadFullData(ids.distinct(), LoaderContext(loader.handledApp(), type))
            val (present, deleted) = docs.entries.partition { it.value != null }
            if (present.isNotEmpty()) solr.add(present.map { toSolr(it.value!!, loader.handledVersion()) }, COMMIT_WITHIN_MS)
            if (deleted.isNotEmpty()) solr.deleteById(deleted.map { it.key.canonicalId }, COMMIT_WITHIN_MS)
            log.debug("Central index {}: {} written, {} deleted", type, present.size, deleted.size)
        }
    }

    private fun toSolr(doc: JustSocialFullUpdateSolrDocument, version: String) = SolrInputDocument().apply {
        addField("id", doc.id.canonicalId)
        addField("title", doc.title)
        addField("app", doc.app.name)
        addField("type", doc.type.name)
        addField("appVersion", version)
        doc.modifiedAt?.let { addField("modifiedAt", Date.from(it)) }
        addField("createdAt", Date.from(doc.createdAt))
        doc.tenantId?.let { addField("tenantId", it.value.toString()) }
        doc.visibleForRoles.forEach { addField("visibleForRoles", it) }
        doc.attributes.forEach { (k, v) -> v.filterNotNull().forEach { addField("attr_$k", it) } }
        doc.translatedAttributes.forEach { (k, v) -> v.forEach { addField("tattr_$k", it) } }
    }

    companion object {
        const val REINDEX = "REINDEX"
        private const val COMMIT_WITHIN_MS = 1000
        private const val RETRY_MS = 5000L
        private val log = LoggerFactory.getLogger(SolrIndexHandler::class.java)
    }
}
