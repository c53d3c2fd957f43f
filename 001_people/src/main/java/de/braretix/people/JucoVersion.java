/*
 * Holds a fixed build version string as a public constant.
 */
package de.braretix.people;

public final class JucoVersion {

	public static final String VALUE = "27.1.0-6639";

}
