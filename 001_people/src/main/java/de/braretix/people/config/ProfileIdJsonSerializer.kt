/*
 * Jackson value serializer that writes a ProfileId as a JSON string, so the exact text is decided
 * by the supplied toText function, not here.
 */
package de.braretix.people.config

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

import de.braretix.people.model.ProfileId

internal class ProfileIdJsonSerializer(
    private val toText: (ProfileId) -> String
) : ValueSerializer<ProfileId>() {
    override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(toText(value))
    }
}
