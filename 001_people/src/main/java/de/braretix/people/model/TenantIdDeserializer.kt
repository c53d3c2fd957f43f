/*
 * Kafka deserializer that reads a record's bytes as UTF-8 text and parses them into a TenantId. It
 * keeps no configuration or resources.
 */
package de.braretix.people.model

import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException
import java.nio.charset.StandardCharsets

class TenantIdDeserializer : Deserializer<TenantId> {
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {
        // NOOP
    }

    override fun deserialize(topic: String, data: ByteArray): TenantId {
        try {
            return TenantId.parse(String(data, StandardCharsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to TenantId", e)
        }
    }

    override fun close() {
        // NOOP
    }
}
