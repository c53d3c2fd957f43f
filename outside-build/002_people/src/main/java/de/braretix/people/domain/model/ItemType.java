/*
 * Kinds of identified items; the constant name prefixes each id's string form.
 */
package de.braretix.people.domain.model;

public enum ItemType {
    PROFILE,
    USER_GROUP,
    TENANT,
    EXTERNAL_LINK,
}
