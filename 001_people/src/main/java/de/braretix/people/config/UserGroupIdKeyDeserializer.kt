/*
 * Jackson key deserializer that converts a JSON object field name into a UserGroupId through the
 * injected function, for maps keyed by UserGroupId.
 */
package de.braretix.people.config

import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer

import de.braretix.people.model.UserGroupId

internal class UserGroupIdKeyDeserializer(
    private val fromText: (String) -> UserGroupId
) : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext) =
        fromText(key)
}
