/*
 * Base for typed identifiers that pair a raw value with an ItemType. Equality and hashing use both
 * parts, and the JSON text form "TYPE,id" is what IdParser reads back.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonValue
import de.braretix.permission.client.model.Role

abstract class AbstractId<T : Any>(
    val id: T,
    val type: ItemType,
) {
    /**
     * The hash is computed once at construction, which is sound because id and type never change.
     */
    private val hashObjects = arrayOf<Any>(id, type)
    private val hash = hashObjects.contentHashCode()

    override fun hashCode() = hash

    /**
     * Two ids are equal when both id and type match, whatever their concrete subclass.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
                (other is AbstractId<*> &&
                        hashObjects.contentEquals(other.hashObjects))
    }

    private fun idToString(): String = id.toString()

    abstract fun asPermissionRole(): Role

    @JsonValue
    override fun toString(): String = "$type,${idToString()}"

    fun asString(): String = toString()
}
