// Stand-in for the maker's permission client library: the apps whose app roles carry a tenant.
package de.braretix.permission.client.model;

public enum CoreApp {
  PEOPLE
}
