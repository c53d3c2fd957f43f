/*
 * Code block for TransactionSupport.doInTransaction; it must return a non-null result.
 */
package de.braretix.people.domain.transaction;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface TransactionCallback<T> {
    @Nonnull
    T doInTransaction();
}
