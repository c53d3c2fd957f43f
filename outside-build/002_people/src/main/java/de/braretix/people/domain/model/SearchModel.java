/*
 * Search result type that exposes a string label for its kind.
 */
package de.braretix.people.domain.model;

import javax.annotation.Nonnull;

public interface SearchModel {
    @Nonnull
    String getType();
}
