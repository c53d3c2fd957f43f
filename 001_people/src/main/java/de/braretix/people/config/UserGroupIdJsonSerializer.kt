package de.braretix.people.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.people.model.UserGroupId

internal class UserGroupIdJsonSerializer(
    private val toJsonSerializer: (UserGroupId) -> String
) : JsonSerializer<UserGroupId>() {
    /**
     * Always writes a JSON string, never a number or object, whatever the function returns.
     */
    override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeString(toJsonSerializer(value))
}
