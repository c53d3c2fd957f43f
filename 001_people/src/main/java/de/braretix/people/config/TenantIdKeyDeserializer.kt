/*
 * Jackson key deserializer that converts a JSON object field name into a TenantId through the
 * injected function, for maps keyed by TenantId.
 */
package de.braretix.people.config

import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer

import de.braretix.people.model.TenantId

internal class TenantIdKeyDeserializer(
    private val fromText: (String) -> TenantId
) : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext) =
        fromText(key)
}
