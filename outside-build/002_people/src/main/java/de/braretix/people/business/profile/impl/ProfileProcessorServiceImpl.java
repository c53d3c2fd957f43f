/*
 * Runs the Kafka Streams topology for profile records as a Spring service. The production
 * constructor reads the connection, state directory and batching settings from configuration. It
 * passes a streams supplier, whose processor factory creates a new ProfileProcessor on each call,
 * to the base class. Processing is allowed to start only while the search index is reachable and
 * at least one attribute configuration exists.
 */
package de.braretix.people.business.profile.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.people.business.AbstractProcessorServiceImpl;
import de.braretix.people.business.profile.ProfileAttributeConfigService;
import de.braretix.people.business.search.VisibilityService;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.domain.search.SearchIndexService;

import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.KafkaStreams;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Not registered when the Spring profile "test" is active.
 */
@Service
@ParametersAreNonnullByDefault
@Profile("!test")
public class ProfileProcessorServiceImpl extends AbstractProcessorServiceImpl {

	private final SearchIndexService _searchIndexService;
	private final ProfileAttributeConfigService _profileAttributeConfigService;

	@Autowired
	ProfileProcessorServiceImpl(
		final @Value("${kafka.bootstrapServers}") String kafkaBootstrapServers,
		final @Value("${kafka.streams.stateDir}") String stateDir,
		final SearchIndexService searchIndexService,
		final UserGroupService userGroupService,
		final ProfileAttributeConfigService profileAttributeConfigService,
		final VisibilityService visibilityService,
		@Value("${just.people.profileProcessor.maxBatchSize}") final int maxBatchSize,
		@Value("${just.people.profileProcessor.commitIntervalMs}") final int commitIntervalMs
	) {
		// Each stream task gets a ProfileProcessor of its own from the streams supplier. Its batch
		// size and flush interval come from configuration.
		this(searchIndexService, profileAttributeConfigService, new ProfileKafkaStreamsSupplier(
			kafkaBootstrapServers,
			stateDir,
			() -> new ProfileProcessor(searchIndexService, userGroupService, visibilityService, maxBatchSize, commitIntervalMs)
		));
	}

	/**
	 * Takes a ready-made streams supplier, so tests can bypass the Kafka connection settings.
	 */
	@VisibleForTesting
	ProfileProcessorServiceImpl(final SearchIndexService searchIndexService,
		final ProfileAttributeConfigService profileAttributeConfigService,
		final Supplier<KafkaStreams> streamsSupplier) {
		super(streamsSupplier);
		_searchIndexService = searchIndexService;
		_profileAttributeConfigService = profileAttributeConfigService;
	}

	@Override
	public boolean preConditionsMet() {
		// Both conditions are required; an empty configuration list blocks processing even when
		// the index is available.
		return _searchIndexService.isAvailable() && !_profileAttributeConfigService.getConfigurations().isEmpty();
	}
}
