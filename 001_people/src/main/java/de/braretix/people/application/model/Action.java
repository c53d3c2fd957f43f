/*
 * Lists the four actions that UserGroupDetails can report as allowed.
 */
package de.braretix.people.application.model;

public enum Action {
  READ,
  WRITE,
  MANAGE,
  DELETE
}
