// Stand-in for the maker's permission client library: the service's permission config could not be read.
package de.braretix.permission.client.kafka;

public class PermissionConfigNotAvailableException extends Exception {
  public PermissionConfigNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
