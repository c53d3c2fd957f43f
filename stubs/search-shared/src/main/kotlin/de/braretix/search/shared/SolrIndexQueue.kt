// Stand-in for the maker's search library (search.shared): queues ids for a full (re)index in the central
// search core as Kafka records (key = canonical id, value = search type), consumed by SolrIndexHandler.
package de.braretix.search.shared

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider

class SolrIndexQueue(
    private val producer: Producer<String, String>,
    private val topic: String,
    private val searchConfig: ObjectProvider<SearchConfigProvider>,
) : AutoCloseable {
    fun queueFullIndex(ids: List<SearchableId>, type: SearchType) {
        if (searchConfig.getIfAvailable()?.nextSearchEnabled == false) {
            log.debug("Next search disabled, {} ids of type {} not queued", ids.size, type)
            return
        }
        ids.forEach { id ->
            producer.send(ProducerRecord(topic, id.canonicalId, type.name)) { _, e ->
                if (e != null) log.error("Could not queue {} on {}", id, topic, e)
            }
        }
    }

    override fun close() = producer.close()

    companion object {
        private val log = LoggerFactory.getLogger(SolrIndexQueue::class.java)
    }
}
