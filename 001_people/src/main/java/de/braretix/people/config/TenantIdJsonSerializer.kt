/*
 * Jackson value serializer that writes a TenantId as a JSON string, so the exact text is decided
 * by the supplied toText function, not here.
 */
package de.braretix.people.config

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

import de.braretix.people.model.TenantId

internal class TenantIdJsonSerializer(
    private val toText: (TenantId) -> String
) : ValueSerializer<TenantId>() {
    override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(toText(value))
    }
}
