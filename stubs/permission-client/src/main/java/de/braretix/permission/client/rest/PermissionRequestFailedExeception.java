// Stand-in for the maker's permission client library: a failed call to the permission service.
package de.braretix.permission.client.rest;

public class PermissionRequestFailedExeception extends RuntimeException {
  public PermissionRequestFailedExeception(String message, Throwable cause) {
    super(message, cause);
  }

  public PermissionRequestFailedExeception(String message) {
    super(message);
  }
}
