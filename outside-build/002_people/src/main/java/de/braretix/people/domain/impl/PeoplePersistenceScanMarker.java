package de.braretix.people.domain.impl;

/**
 * Marker interface for scanning the persistence package.
 */
public interface PeoplePersistenceScanMarker {
}
