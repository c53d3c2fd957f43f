/*
 * Declares three import method constants, whose ordinals run from LDAP at 0 to UNKNOWN at 2.
 */
package de.braretix.people.business.misc

enum class ImportMethod {
    LDAP, SCIM, UNKNOWN
}
