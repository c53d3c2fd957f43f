/*
 * Kafka deserializer that parses message bytes as JSON into a DeletableProfile with one shared
 * Jackson ObjectMapper, turning read failures into IllegalArgumentException instead of the checked
 * IOException.
 */
package de.braretix.people.business.profile

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.people.business.profile.model.DeletableProfile
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException

class ProfileDeserializer : Deserializer<DeletableProfile> {
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
        // nothing to do
    }

    /**
     * Because data is non-nullable, a null record value makes Kotlin's parameter check throw
     * before any parsing.
     */
    override fun deserialize(topic: String, data: ByteArray): DeletableProfile {
        return try {
            JSON_MAPPER.readValue(data, DeletableProfile::class.java)
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to DeletableProfile", e)
        }
    }

    override fun close() {
        // nothing to do
    }

    companion object {
        private val JSON_MAPPER = ObjectMapper()
    }
}
