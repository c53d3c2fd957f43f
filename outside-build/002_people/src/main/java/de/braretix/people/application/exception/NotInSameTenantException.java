/*
 * Unchecked exception carrying no message or fields of its own.
 */
package de.braretix.people.application.exception;

public class NotInSameTenantException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
