/*
 * Unchecked exception that carries a message plus the id that was requested, so a handler can
 * report which lookup failed.
 */
package de.braretix.people.exceptions;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String _requestedId;

  /**
   * The class-level annotation makes both arguments non-null, which is why getRequestedId can
   * promise a non-null id.
   */
  public NotFoundException(final String message, final String requestedId) {
    super(message);
    _requestedId = requestedId;
  }

  @Nonnull
  public String getRequestedId() {
    return _requestedId;
  }
}
