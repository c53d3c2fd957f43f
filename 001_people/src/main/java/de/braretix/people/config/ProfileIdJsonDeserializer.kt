/*
 * Jackson value deserializer that turns the current JSON token's text into a ProfileId through the
 * injected fromText function.
 */
package de.braretix.people.config

import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

import de.braretix.people.model.ProfileId

internal class ProfileIdJsonDeserializer(
    private val fromText: (String) -> ProfileId
) : ValueDeserializer<ProfileId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
        return fromText(p.text)
    }
}
