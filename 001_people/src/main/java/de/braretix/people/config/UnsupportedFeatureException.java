/*
 * Unchecked exception whose message PeopleExceptionHandler returns to clients as a BAD_REQUEST
 * message parameter.
 */
package de.braretix.people.config;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UnsupportedFeatureException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnsupportedFeatureException(final String message) {
    super(message);
  }
}
