/*
 * Holds a version string as a compile-time constant.
 */
package de.braretix.people;

public final class JucoVersion {

  public static final String VALUE = "13.2.11-3";

}
