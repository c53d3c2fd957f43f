// Stand-in for the maker's permission client library: the answer for one checked role.
package de.braretix.permission.client.model;

public enum AuthorizationResult {
  OK, NOT_ALLOWED, NOT_FOUND
}
