/*
 * Runs a Kafka consumer loop in which pollConsumer polls the subscribed topics, hands each
 * non-empty chunk to the subclass's process method and commits synchronously only when processing
 * returns normally. Callbacks the subclass registers while processing are queued and run after the
 * commit attempt. A poll or processing failure unsubscribes, sleeps for a doubling backoff capped
 * at five minutes, then subscribes again, with separate failure counters for polling and
 * processing. start must run once before polling; it subscribes and passes pollConsumer to the
 * thread object, and destroy cancels that thread.
 */
package de.braretix.people.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import de.braretix.toolbox.concurrent.RepeatingThread;

import java.time.Duration;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.InterruptException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for consumers that poll Kafka topics in a background thread,
 * commit after each processed chunk and run the registered callbacks after
 * the commit.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractKafkaConsumer<K, V> {

  /**
   * How long one poll call may block when no records arrive; an empty result makes pollConsumer
   * return without processing or committing.
   */
  private final static Duration TIMEOUT = Duration.ofMillis(100);

  /**
   * A commit is forced when none has happened for this long, even while no records arrive.
   */
  private final static org.joda.time.Duration IDLE_COMMIT_INTERVAL =
      org.joda.time.Duration.standardHours(1);

  private final static long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);

  private final static long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

  private final Logger _logger = LoggerFactory.getLogger(getClass());

  private final Consumer<K, V> _consumer;

  /**
   * Counts consecutive failures, so polling and processing back off independently and each count
   * resets after its own success.
   */
  private final AtomicInteger _pollErrorCount = new AtomicInteger(0);

  private final AtomicInteger _processErrorCount = new AtomicInteger(0);

  private final ImmutableSet<String> _topics;

  /**
   * Starts at construction, so the first idle commit comes an hour after the object is created;
   * volatile so a write made in commit is visible to any thread that reads it.
   */
  private volatile DateTime _lastCommit = DateTime.now();

  private RepeatingThread _thread;

  public AbstractKafkaConsumer(final Consumer<K, V> consumer,
      final String... topics) {
    // Copying into an ImmutableSet collapses duplicate topic names.
    this(consumer, ImmutableSet.copyOf(topics));
  }

  /**
   * @param consumer the consumer to subscribe and poll from
   * @param topics the topics to subscribe to
   */
  public AbstractKafkaConsumer(final Consumer<K, V> consumer,
      final ImmutableSet<String> topics) {
    _consumer = consumer;
    _topics = topics;
  }

  protected void onException(final Throwable e) {
    getLog().error("error during polling:", e);
  }

  /**
   * Subscribes before the thread is created, and a second call throws rather than subscribing
   * again; when the thread finishes, wakeup is called on the consumer to abort a blocking poll.
   */
  @PostConstruct
  public void start() {
    // processor will be started by spring
    if (_thread != null) {
      throw new IllegalStateException("thread is already started");
    } else {
      subscribe();
      _thread = new RepeatingThread(getName(), this::pollConsumer)
          .onException(this::onException)
          .onFinish(_consumer::wakeup);
    }
  }

  @Nonnull
  private String getName() {
    return "KafkaConsumer-" + getClass().getSimpleName();
  }

  /**
   * Does nothing if start was never called.
   */
  @PreDestroy
  public void destroy() {
    // processor will be shutdown by spring
    if (_thread != null) {
      getLog().info("shutting down thread {}", getName());
      _thread.cancel();
    }
  }

  private void subscribe() {
    _consumer.subscribe(_topics);
  }

  @VisibleForTesting
  public final void pollConsumer() {
    if (_lastCommit.plus(IDLE_COMMIT_INTERVAL).isBeforeNow()) {
      getLog().debug("Idle commit for {}", _topics);
      commit();
    }

    final Queue<Runnable> afterCommit = new LinkedList<>();
    final ConsumerRecords<K, V> records = poll();
    // An empty chunk skips processing, so only the idle commit above can commit here.
    if (records.isEmpty()) {
      return;
    }

    try {
      // A null callback makes checkNotNull throw, which is handled by the catch below like any
      // other processing failure.
      process(records, r -> afterCommit.add(Preconditions.checkNotNull(r)));
      commit();
      _processErrorCount.set(0);
    } catch (final RuntimeException e) {
      handleException("Could not process events", e, _processErrorCount);
    }

    // Runs every queued callback whether or not the commit succeeded, including those queued
    // before a failure.
    runQueue(afterCommit);
  }

  private void runQueue(final Queue<Runnable> queue) {
    while (!queue.isEmpty()) {
      // Each callback has its own try, so one failing callback does not stop the rest.
      final Runnable callback = queue.remove();
      try {
        callback.run();
      } catch (final RuntimeException e) {
        getLog().error("Could not process after commit callback", e);
      }
    }
  }

  @Nonnull
  private ConsumerRecords<K, V> poll() {
    try {
      final ConsumerRecords<K, V> records = _consumer.poll(TIMEOUT);
      _pollErrorCount.set(0);
      return records;
    } catch (final InterruptException interrupt) {
      getLog().warn("Received interrupt exception. "
          + "This is expected when stopping the service.");
      return ConsumerRecords.empty();
    } catch (final RuntimeException e) {
      handleException("Could not poll kafka", e, _pollErrorCount);
      return ConsumerRecords.empty();
    }
  }

  private void handleException(final String msg, final Throwable throwable,
      final AtomicInteger errorCounter) {
    getLog().error(msg, throwable);
    // Resubscribing after the pause makes the group resume from its committed offsets, so records
    // of an uncommitted chunk can be delivered again.
    _consumer.unsubscribe();
    try {
      Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the resubscribe below still happens.
      Thread.currentThread().interrupt();
    }
    subscribe();
  }

  /**
   * Doubles from one second per failure: counts 1, 2 and 3 give 1000, 2000 and 4000 ms, count 9
   * gives 256000 ms, and count 10 reaches 512000 and is capped at 300000, which also prevents
   * overflow.
   */
  private static long sleepTime(final int errorCount) {
    long current = WAIT_ON_ERROR_MILLIS_STEP;
    for (int i = 1; i < errorCount; i++) {
      current = current + current;
      if (current > MAX_WAIT_ON_ERROR_MILLIS) {
        return MAX_WAIT_ON_ERROR_MILLIS;
      }
    }
    return current;
  }

  private void commit() {
    // Set before commitSync, so even a failed commit postpones the next idle commit.
    _lastCommit = DateTime.now();
    _consumer.commitSync();
  }

  @Nonnull
  protected Logger getLog() {
    return _logger;
  }

  protected abstract void process(
      final ConsumerRecords<K, V> records,
      final java.util.function.Consumer<Runnable> callbacks);

}
