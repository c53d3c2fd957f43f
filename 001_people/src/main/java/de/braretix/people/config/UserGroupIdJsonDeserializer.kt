/*
 * Jackson value deserializer that turns the current JSON token's text into a UserGroupId through
 * the injected fromText conversion function.
 */
package de.braretix.people.config

import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

import de.braretix.people.model.UserGroupId

internal class UserGroupIdJsonDeserializer(
    private val fromText: (String) -> UserGroupId
) : ValueDeserializer<UserGroupId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId {
        return fromText(p.text)
    }
}
