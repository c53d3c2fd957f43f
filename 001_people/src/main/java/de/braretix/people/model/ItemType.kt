/*
 * Kinds of identifiable items, where each name is the prefix in an id's text form.
 */
package de.braretix.people.model

enum class ItemType {
    PROFILE,
    USER_GROUP,
    TENANT,
    EXTERNAL_LINK
}
