package de.braretix.people.config

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

import de.braretix.people.model.TenantId

internal class TenantIdKeyDeserializer(
    private val toKeyDeserializer: (String) -> TenantId
) : KeyDeserializer() {
    /**
     * Turns JSON object field names, such as map keys, into TenantId values.
     */
    override fun deserializeKey(key: String, ctxt: DeserializationContext) =
        toKeyDeserializer(key)
}
