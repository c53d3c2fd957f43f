package de.braretix.people.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.people.model.UserGroupId

internal class UserGroupIdJsonDeserializer(
    private val toJsonDeserializer: (String) -> UserGroupId
) : JsonDeserializer<UserGroupId>() {
    /**
     * Passes the current token's text to the supplied function; its exceptions propagate
     * unchanged.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId {
        val text = p.text
        return toJsonDeserializer(text)
    }
}
