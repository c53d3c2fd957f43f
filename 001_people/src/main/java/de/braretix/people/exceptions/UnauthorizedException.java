/*
 * Unchecked exception signalling a refused action, carrying only a message and no further detail.
 */
package de.braretix.people.exceptions;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UnauthorizedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnauthorizedException(final String message) {
    super(message);
  }
}
