/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package de.braretix.people.exceptions

class ResourceConflictException(message: String) : RuntimeException(message)
