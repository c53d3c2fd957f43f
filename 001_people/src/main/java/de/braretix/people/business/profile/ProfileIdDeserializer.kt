/*
 * Kafka deserializer that decodes the raw bytes as UTF-8 text and parses them into a ProfileId;
 * configure and close do nothing.
 */
package de.braretix.people.business.profile

import de.braretix.people.model.ProfileId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException
import java.nio.charset.StandardCharsets

class ProfileIdDeserializer : Deserializer<ProfileId> {
    override fun configure(configs: MutableMap<String?, *>?, isKey: Boolean) {
        // Nothing to do, no configuration needed for deserializing.
    }

    override fun deserialize(topic: String, data: ByteArray): ProfileId {
        return try {
            ProfileId.parse(String(data, StandardCharsets.UTF_8))
        } catch (e: IOException) {
            // Only an IOException from parsing is wrapped as IllegalArgumentException; other
            // exceptions pass through unchanged.
            throw IllegalArgumentException("Failed to deserialize data to ProfileId", e)
        }
    }

    override fun close() {
        // Nothing to do
    }
}
