package de.braretix.people.application.exception

/**
 * Exception signaling that the involved entities are in different tenants.
 */
class NotInSameTenantException : RuntimeException()
