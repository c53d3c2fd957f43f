package de.braretix.people.business.profile.model

import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.json.JsonMapper

/**
 * Reads the JSON array of attribute configurations; Jackson errors are left to the
 * ErrorHandlingDeserializer.
 */
class ProfileAttributeConfigDeserializer : Deserializer<Array<ProfileAttributeConfigKafkaModel>> {
    companion object {
        private val JSON_MAPPER = JsonMapper()
    }

    override fun deserialize(topic: String, data: ByteArray): Array<ProfileAttributeConfigKafkaModel> =
        JSON_MAPPER.readValue(data, Array<ProfileAttributeConfigKafkaModel>::class.java)
}
