/*
 * Wraps another Kafka deserializer so that any Throwable raised while deserializing is logged with
 * the topic and raw payload, and a fixed fallback value is returned instead of the exception
 * reaching the consumer. Both deserialize overloads go through the same catch helper, and close is
 * passed on to the wrapped deserializer.
 */
package de.braretix.people.kafka

import com.google.common.base.Charsets
import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.serialization.Deserializer
import org.slf4j.LoggerFactory
import org.springframework.kafka.support.serializer.JsonSerde

class DefaultErrorHandlingDeserializer<T>(private val deserializer: Deserializer<T>, private val defaultValue: T) : Deserializer<T> {

    companion object {
        private val LOG = LoggerFactory.getLogger(DefaultErrorHandlingDeserializer::class.java)

        /**
         * Reified T lets this factory build a Spring JsonSerde deserializer for T's class without
         * the caller passing a Class object.
         */
        inline fun <reified T : Any> errorHandlerJsonDeserializer(defaultErrorValue: T): Deserializer<T> {
            val deserializer = JsonSerde(T::class.java).deserializer()
            return DefaultErrorHandlingDeserializer(deserializer, defaultErrorValue)
        }
    }

    override fun deserialize(topic: String?, data: ByteArray?): T =
        onErrorLogAndReturnDefault(topic, data) { deserializer.deserialize(topic, data) }

    override fun deserialize(topic: String?, headers: Headers?, data: ByteArray?): T =
        onErrorLogAndReturnDefault(topic, data) { deserializer.deserialize(topic, headers, data) }

    override fun close() {
        deserializer.close()
    }

    private fun onErrorLogAndReturnDefault(topic: String?, data: ByteArray?, codeBlock: () -> T): T =
        try {
            codeBlock()
        } catch (exception: Throwable) {
            LOG.error("Failed to deserialize data \"${data?.toString(Charsets.UTF_8) ?: "null"}\" of topic $topic", exception)
            // Every failure returns this same defaultValue instance.
            defaultValue
        }
}
