package de.braretix.people.business;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;
import javax.servlet.ServletContextListener;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KafkaStreams.State;
import org.apache.kafka.streams.KafkaStreams.StateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Starts KafkaStreams once the application is ready. While preconditions fail it retries on a
 * growing backoff, and it builds a fresh instance whenever the running one stops.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractProcessorServiceImpl
		implements StateListener, ServletContextListener {

	/** the maximum number of retries before limiting the backoff */
	private static final int MAX_RETRIES = 11;

	/** the maximum backoff in seconds */
	private static final long MAX_BACKOFF_SECONDS =
			TimeUnit.HOURS.toSeconds(1);

	/** the timeout to close hung kafkaStreams in seconds */
	private static final int KAFKA_STREAMS_CLOSE_TIMEOUT_SECONDS = 10;

	private final Logger _log = LoggerFactory.getLogger(getClass());

	private final Supplier<KafkaStreams> _kafkaStreamsSupplier;

	private final ScheduledExecutorService _executorService;

	protected KafkaStreams _kafkaStreams;

	private int _retries = 0;

	public AbstractProcessorServiceImpl(
			final Supplier<KafkaStreams> kafkaStreamsSupplier) {
		_kafkaStreamsSupplier = kafkaStreamsSupplier;
		// A single thread runs the scheduled retries of start, so two retries never overlap.
		_executorService = Executors.newSingleThreadScheduledExecutor();
	}

	@EventListener(ApplicationReadyEvent.class)
	public void start() {
		if (!preConditionsMet()) {
			final long backoff = getBackoffSeconds();
			_log.info("Preconditions not met. Waiting for {} seconds", backoff);
			_executorService.schedule(this::start, backoff, TimeUnit.SECONDS);
			_retries++;
			return;
		}

		_log.info("Starting KafkaStreams");
		_kafkaStreams = _kafkaStreamsSupplier.get();
		_kafkaStreams.setStateListener(this);
		_kafkaStreams.start();
	}

	@PreDestroy
	public void close() {
		_log.info("Stopping KafkaStreams");

		final KafkaStreams kafkaStreams = _kafkaStreams;
		// Nulled before close, so the NOT_RUNNING change that close causes does not call start
		// again.
		_kafkaStreams = null;
		if (kafkaStreams != null) {
			// KafkaStreams accepts a state listener only while in CREATED.
			if (kafkaStreams.state() == State.CREATED) {
				kafkaStreams.setStateListener(null);
			}
			kafkaStreams.close();
		}

		_executorService.shutdown();
	}

	@Override
	public void onChange(final State newState, final State oldState) {
		_log.info("state change from {} to {}", oldState, newState);

		// Only close sets this to null, so no restart happens during shutdown.
		if (_kafkaStreams == null) {
			// we are shutting down
			return;
		}

		switch (newState) {
		case ERROR:
			_log.warn("KafkaStreams switched into ERROR state. Stopping ...");
			// The timeout limits how long the listener thread is blocked by closing a hung
			// instance.
			_kafkaStreams.close(
					Duration.ofSeconds(KAFKA_STREAMS_CLOSE_TIMEOUT_SECONDS));
			break;
		case NOT_RUNNING:
			_log.warn("KafkaStreams stopped. Restarting ...");
			// A closed KafkaStreams cannot be started again, so start asks the supplier for a new
			// one.
			start();
			break;
		default:
			// do nothing
		}
	}

	/**
	 * @return {@code true} if KafkaStreams startup conditions are met,
	 *         otherwise {@code false}
	 *
	 */
	public boolean preConditionsMet() {
		// Always true here. Subclasses override this to delay startup.
		return true;
	}

	/**
	 * Doubles per retry: 0 retries gives 1s, 3 gives 8s, 11 gives 2048s. From 12 retries on it
	 * stays at 3600s.
	 */
	private long getBackoffSeconds() {
		if (_retries > MAX_RETRIES) {
			return MAX_BACKOFF_SECONDS;
		}
		return (long) Math.pow(2, _retries);
	}
}
