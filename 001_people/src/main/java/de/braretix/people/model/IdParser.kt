/*
 * Turns id text into a typed id, accepting either a bare value or "TYPE,value" where TYPE must
 * match.
 */
package de.braretix.people.model

import java.util.function.Function

object IdParser {
    fun <ID : Any> parse(
        type: ItemType, idStr: String?,
        constructor: Function<String, ID>
    ): ID {
        if (idStr != null) {
            val parts = idStr.split(",")
            if (parts.size == 1) {
                return constructor.apply(parts[0])
            }
            if (parts.size == 2 && type.name == parts[0]) {
                return constructor.apply(parts[1])
            }
        }
        // A null input, three or more parts, or a wrong prefix such as "PROFILE,7" for TENANT ends
        // here.
        throw IllegalArgumentException("Could not parse '$idStr'. Expected a $type id")
    }
}
