/*
 * Kafka deserializer that reads record bytes as UTF-8 text and parses them as a canonical search
 * id; configure and close do nothing.
 */
package de.braretix.people.business.search.model

import org.apache.kafka.common.serialization.Deserializer

import java.io.IOException
import java.nio.charset.StandardCharsets

class SearchIdDeserializer : Deserializer<SearchId> {
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {
    }

    /**
     * Data is taken as non-null; text with neither supported type prefix throws
     * IllegalArgumentException from fromCanonicalId.
     */
    override fun deserialize(topic: String, data: ByteArray): SearchId {
        try {
            return SearchId.fromCanonicalId(String(data, StandardCharsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to SearchId", e)
        }
    }

    override fun close() {
    }
}
