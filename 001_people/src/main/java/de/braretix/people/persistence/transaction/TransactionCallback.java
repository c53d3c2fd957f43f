/*
 * Lambda-friendly callback whose single method must return a non-null value of type T.
 */
package de.braretix.people.persistence.transaction;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface TransactionCallback<T> {

  @Nonnull
  T doInTransaction();
}
