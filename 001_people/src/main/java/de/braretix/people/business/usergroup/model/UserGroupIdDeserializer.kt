/*
 * Kafka deserializer that decodes record bytes as UTF-8 and parses them into a UserGroupId.
 * configure and close are empty, so an instance holds no state.
 */
package de.braretix.people.business.usergroup.model

import de.braretix.people.model.UserGroupId
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.apache.kafka.common.serialization.Deserializer

class UserGroupIdDeserializer : Deserializer<UserGroupId> {
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {}

    override fun deserialize(topic: String, data: ByteArray): UserGroupId {
        try {
            return UserGroupId.parse(String(data, StandardCharsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to UserGroupId", e)
        }
    }

    override fun close() {}
}
