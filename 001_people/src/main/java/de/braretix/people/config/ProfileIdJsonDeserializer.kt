package de.braretix.people.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.people.model.ProfileId

internal class ProfileIdJsonDeserializer(
    private val toJsonDeserializer: (String) -> ProfileId
) : JsonDeserializer<ProfileId>() {
    /**
     * Passes the current token's text to the supplied function; its exceptions propagate
     * unchanged.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
        val text = p.text
        return toJsonDeserializer(text)
    }
}
