package de.braretix.people.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.people.model.TenantId

internal class TenantIdJsonDeserializer(
    private val toJsonDeserializer: (String) -> TenantId
) : JsonDeserializer<TenantId>() {
    /**
     * Passes the current token's text to the supplied function; its exceptions propagate
     * unchanged.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId {
        val text = p.text
        return toJsonDeserializer(text)
    }
}
