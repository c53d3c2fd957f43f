package de.braretix.people.domain.transaction;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@FunctionalInterface
@ParametersAreNonnullByDefault
public interface TransactionSupport {
    /**
     * Execute a code block inside a database transaction.
     * <p>
     * Typical usage:
     * <pre>{@code
     * @Autowired
     * private TransactionSupport _transactionSupport;
     * ...
     *     // the return type is based on the value returned by the lambda expression.
     *     String result = _transactionSupport.doInTransaction(() -> {
     *         // your code here
     *         return "result";
     *     });
     * }
     * </pre>
     * @param callback the code to execute
     * @return the result of the lambda expression
     */
    @CheckForNull
    <T> T doInTransaction(TransactionCallback<T> callback);

    /**
     * TransactionCallback needs a non-null result, so the action is wrapped in a callback that
     * returns this. The value is discarded.
     */
    default void doInTransaction(final Runnable action) {
        doInTransaction(() -> {
            action.run();
            return this; // hack to make the compiler happy
        });
    }
}
