/*
 * Runs callers' work inside a Spring transaction by passing it to the injected
 * TransactionOperations. Both overloads ignore the transaction status and only invoke the caller's
 * code within execute.
 */
package de.braretix.people.domain.impl.transaction;

import de.braretix.people.domain.transaction.TransactionCallback;
import de.braretix.people.domain.transaction.TransactionSupport;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Delegates to {@link TransactionOperations} provided by the spring lib.
 * 
 */
@Service
@ParametersAreNonnullByDefault
public class TransactionSupportImpl implements TransactionSupport
{

  private final TransactionOperations _transactionOperations;

  /**
   * @param transactionOperations
   *          the spring transaction operations to delegate to
   */
  @Autowired
  public TransactionSupportImpl(
      final TransactionOperations transactionOperations)
  {
    _transactionOperations = transactionOperations;
  }

  @Override
  public <T> T doInTransaction(final TransactionCallback<T> callback)
  {
    // Whatever the callback returns comes back unchanged as the result of execute.
    return _transactionOperations.execute(status -> callback.doInTransaction());

  }

  @Override
  public void doInTransaction(final Runnable action)
  {
    _transactionOperations.execute(status -> {
      action.run();
      // Returns null because execute expects a callback result and a Runnable has none.
      return null;
    });

  }
}
