/*
 * Jackson key deserializer that converts a JSON object field name into a ProfileId through the
 * injected function, for maps keyed by ProfileId.
 */
package de.braretix.people.config

import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer

import de.braretix.people.model.ProfileId

internal class ProfileIdKeyDeserializer(
    private val fromText: (String) -> ProfileId
) : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext) =
        fromText(key)
}
