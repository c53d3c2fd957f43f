/*
 * Kafka deserializer that turns a message's JSON bytes into a KafkaProfileDto using one JsonMapper
 * shared by all instances. configure and close do nothing.
 */
package de.braretix.people.business.profile

import de.braretix.people.business.profile.model.KafkaProfileDto
import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.json.JsonMapper
import java.io.IOException

class KafkaProfileDtoDeserializer : Deserializer<KafkaProfileDto> {
    companion object {
        private val JSON_MAPPER = JsonMapper()
    }

    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun deserialize(topic: String, data: ByteArray): KafkaProfileDto {
        try {
            return JSON_MAPPER.readValue(data, KafkaProfileDto::class.java)
        } catch (e: IOException) {
            // An IOException from reading is rethrown as IllegalArgumentException, and the
            // original exception is kept as its cause.
            throw IllegalArgumentException("Failed to deserialize data to KafkaProfileDto", e)
        }
    }

    override fun close() {
    }
}
