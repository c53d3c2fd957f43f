/*
 * Kafka deserializer that decodes record bytes as UTF-8 and passes the text to Membership, whose
 * init splits and parses it. configure and close do nothing.
 */
package de.braretix.people.business.usergroup.model

import java.io.IOException
import java.nio.charset.StandardCharsets
import org.apache.kafka.common.serialization.Deserializer

class MembershipDeserializer : Deserializer<Membership> {
    override fun configure(configs: Map<String, *>?, isKey: Boolean) {}

    override fun deserialize(topic: String, data: ByteArray): Membership {
        try {
            return Membership(String(data, StandardCharsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to Membership", e)
        }
    }

    override fun close() {}
}
