/*
 * Runs code inside a Spring-managed transaction and schedules work to run after commit. When no
 * transaction synchronization is active, after-commit work runs at once instead.
 */
package de.braretix.people.persistence.transaction

import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionOperations
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

@Service
class TransactionSupport(
    private val transactionOperations: TransactionOperations
) {
  fun <T> doInTransaction(callback: TransactionCallback<T>): T? = transactionOperations.execute { callback.doInTransaction() }

  fun doInTransaction(action: Runnable) {
    doInTransaction(TransactionCallback {
      action.run()
      // Returns this only so the result is non-null; the Runnable overload discards the value.
      this
    })
  }

  fun doAfterCommit(afterCommit: Runnable) {
    // This is active only inside a synchronized transaction. There the action waits for a
    // successful commit and is skipped on rollback.
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
        override fun afterCommit() {
          afterCommit.run()
        }
      })
    } else {
      afterCommit.run()
    }
  }
}
