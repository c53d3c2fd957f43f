/*
 * Jackson value serializer that writes a UserGroupId as a JSON string, so the exact text is
 * decided by the supplied toText function, not here.
 */
package de.braretix.people.config

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

import de.braretix.people.model.UserGroupId

internal class UserGroupIdJsonSerializer(
    private val toText: (UserGroupId) -> String
) : ValueSerializer<UserGroupId>() {
    override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(toText(value))
    }
}
