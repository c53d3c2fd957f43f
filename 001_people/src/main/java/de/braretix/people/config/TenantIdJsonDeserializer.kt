/*
 * Jackson value deserializer that turns the current JSON token's text into a TenantId through the
 * injected fromText function.
 */
package de.braretix.people.config

import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

import de.braretix.people.model.TenantId

internal class TenantIdJsonDeserializer(
    private val fromText: (String) -> TenantId
) : ValueDeserializer<TenantId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId {
        return fromText(p.text)
    }
}
