/*
 * Consumes profile records from a Kafka stream and buffers them in memory, keeping an upsert map
 * and a delete set keyed by profile id. The buffer is flushed when it reaches the batch size or
 * when the wall-clock punctuation scheduled in init fires. A flush first updates user-group
 * memberships and roles. It then writes the profiles, with their group ids, tenants and
 * visibilities, to the search index, deletes the removed ones and commits the index. It adds
 * stored profiles to each tenant's all-users group, and only then commits the Kafka context and
 * clears both buffers.
 */
package de.braretix.people.business.profile.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.people.business.profile.model.ProfileKafkaModel;
import de.braretix.people.business.search.VisibilityService;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.DynamicProfileFields;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchIndexModel;
import de.braretix.people.domain.model.profile.StaticProfileFields;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.search.SearchIndexService;
import de.braretix.permission.client.model.Role;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.processor.AbstractProcessor;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.processor.PunctuationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
class ProfileProcessor extends AbstractProcessor<ProfileId, ProfileKafkaModel> {

	private final Logger _log = LoggerFactory.getLogger(getClass());
	private final SearchIndexService _searchIndexService;
	private final UserGroupService _userGroupService;
	private final VisibilityService _visibilityService;
	/**
	 * An id sits in at most one of the two buffers, because process() removes it from the other.
	 * The latest record for an id replaces earlier ones.
	 */
	private final Map<ProfileId, ProfileKafkaModel> _toStore = new HashMap<>();
	private final Set<ProfileId> _toDelete = new HashSet<>();
	/**
	 * The limit counts buffered upserts and deletes together.
	 */
	private final int _maxBatchSize;
	private final long _commitIntervalMs;

	ProfileProcessor(final SearchIndexService searchIndexService, final UserGroupService userGroupService,
		final VisibilityService visibilityService, final int maxBatchSize, final int commitIntervalMs) {
		_searchIndexService = searchIndexService;
		_userGroupService = userGroupService;
		_visibilityService = visibilityService;
		_maxBatchSize = maxBatchSize;
		_commitIntervalMs = commitIntervalMs;
	}

	@Override
	public void init(final ProcessorContext context) {
		super.init(context);
		// The punctuation fires at every interval even when no records arrive, so small batches
		// still reach the index.
		context.schedule(Duration.ofMillis(_commitIntervalMs), PunctuationType.WALL_CLOCK_TIME, timestamp -> flush());
	}

	private void flush() {
		// An empty buffer returns early, so no index commit and no Kafka commit take place.
		if (_toStore.isEmpty() && _toDelete.isEmpty()) {
			return;
		}
		_log.info("Flushing persons to Solr: add {},  deleteProfiles {}", _toStore.size(), _toDelete.size());
		// Removes each stored profile from the user groups of its tenants before the memberships
		// are read below.
		_toStore.forEach((profileId, profile) ->
			_userGroupService.removeProfileFromUserGroupOfTenants(profileId, profile.getTenantIds()));
		removeDeletedProfilesFromUserGroups();
		// Read after the removals above, so the result reflects the membership state after them.
		final ImmutableSetMultimap<ProfileId, UserGroupId> userGroupsForProfiles =
			_userGroupService.getUserGroupsForProfile(_toStore.keySet());
		final ImmutableSetMultimap<ProfileId, String> visibilities = loadVisibilities();
		final ImmutableList<ProfileSearchIndexModel> storeToSolr = _toStore.values().stream()
			.map(profile -> new ProfileSearchIndexModel(
				new StaticProfileFields(
					Objects.requireNonNull(profile).getId(),
					profile.getFirstName(),
					profile.getLastName(),
					profile.getTitle(),
					profile.getAdditionalTitle(),
					profile.getProfileHash(),
					profile.getImageUrl(),
					profile.isBlocked(),
					profile.isActive()
				),
				new DynamicProfileFields(profile.getFields()),
				userGroupsForProfiles.get(profile.getId()),
				profile.getTenantIds(),
				visibilities.get(profile.getId())
			)).collect(ImmutableList.toImmutableList());
		// Steps run in this order: upsert, delete, commit the index, update the tenant groups,
		// commit Kafka. The buffers are cleared only after every step has returned, so an
		// exception leaves them filled and the Kafka context uncommitted.
		_searchIndexService.createOrUpdateProfiles(storeToSolr);
		_searchIndexService.deleteProfiles(_toDelete);
		_searchIndexService.commit(false);
		updateAllTenantUsersGroups();
		context().commit();
		_toStore.clear();
		_toDelete.clear();
		_log.info("Flush finished");
	}

	@Nonnull
	private ImmutableSetMultimap<ProfileId, String> loadVisibilities() {
		// Passes an immutable copy of the upsert ids.
		final Map<ProfileId, Collection<String>> visibilities = _visibilityService.visibilitiesForProfiles(
			ImmutableSet.copyOf(_toStore.keySet())
		);
		final ImmutableSetMultimap.Builder<ProfileId, String> visibilitiesMultimap = ImmutableSetMultimap.builder();
		// Each profile's collection is added as one entry set, and duplicates collapse. A profile
		// that is missing from the result gets an empty set from get() during the flush.
		visibilities.forEach(visibilitiesMultimap::putAll);
		return visibilitiesMultimap.build();
	}

	private void updateAllTenantUsersGroups() {
		// Builds profile to tenants and inverts it to tenant to profiles. For example, P1 in T1
		// and T2 plus P2 in T1 give T1 = {P1, P2} and T2 = {P1}.
		final ImmutableSetMultimap<TenantId, ProfileId> profilesToAdd = _toStore.values().stream()
			.collect(ImmutableSetMultimap.flatteningToImmutableSetMultimap(
				ProfileKafkaModel::getId,
				pkm -> pkm.getTenantIds().stream()
			)).inverse();
		profilesToAdd.keySet().forEach(tenantId ->
			_userGroupService.updateAllTenantUsersGroupMembers(tenantId, profilesToAdd.get(tenantId), ImmutableSet.of())
		);
	}

	private void removeDeletedProfilesFromUserGroups() {
		// Inverts profile to groups into group to profiles, so each group's members can be removed
		// in a single update.
		final ImmutableSetMultimap<UserGroupId, ProfileId> profilesToDelete =
			_userGroupService.getUserGroupsForProfile(_toDelete).inverse();
		profilesToDelete.keys().forEach(groupId ->
			_userGroupService.updateMembers(groupId, ImmutableSet.of(), profilesToDelete.get(groupId))
		);
		// Deletes the permission role that belongs to each deleted profile.
		_toDelete.forEach(profileId ->
			_userGroupService.deleteUserGroupPermissionRole(Role.profileRole(profileId.getId()))
		);
	}

	@Override
	public void close() {
		try {
			flush();
			super.close();
		} catch (final RuntimeException ex) { // NOSONAR want to log all kinds of errors
			_log.error("Error when closing the kafka stream context", ex);
		}
	}

	@Override
	public void process(final ProfileId profileId, final ProfileKafkaModel profile) {
		// A deletion replaces an upsert for the same id that is still pending. For example, a
		// store followed by a delete in one batch ends as a delete only, and a later store
		// reverses that.
		if (profile.isDeleted()) {
			_toDelete.add(profileId);
			_toStore.remove(profileId);
		} else {
			_toStore.put(profileId, profile);
			_toDelete.remove(profileId);
		}
		// For example, with a limit of 100, a buffer of 60 upserts and 40 deletes triggers a
		// flush.
		if (_toStore.size() + _toDelete.size() >= _maxBatchSize) {
			flush();
		}
	}
}
