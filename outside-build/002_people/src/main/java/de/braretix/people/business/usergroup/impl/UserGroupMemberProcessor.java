/*
 * Collects membership changes from the membership table and writes them to the user group service
 * in batches. process() sorts each change into a pending add or a pending removal, keyed by group.
 * flush() applies both sets, then requests a commit and empties the buffers. A flush runs when the
 * buffered pairs reach the batch size, on a wall-clock timer set up in init(), and on close(). A
 * group that receives members before it exists is first imported as a not-yet-imported
 * placeholder.
 */
package de.braretix.people.business.usergroup.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import de.braretix.people.business.usergroup.UserGroupImportService;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.business.usergroup.model.IsMember;
import de.braretix.people.business.usergroup.model.Membership;
import de.braretix.people.business.usergroup.model.UserGroupImportModel;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.time.Duration;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.processor.AbstractProcessor;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.processor.PunctuationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
class UserGroupMemberProcessor
      extends
      AbstractProcessor<Membership, IsMember> {

   private final Logger _log = LoggerFactory.getLogger(
         getClass());

   private final UserGroupImportService _userGroupImportService;

   private final UserGroupService _userGroupService;

   /**
    * HashMultimap keeps each group-profile pair once, so adding the same pair again leaves the
    * size unchanged.
    */
   private final Multimap<UserGroupId, ProfileId> _toStore = HashMultimap.create();

   private final Multimap<UserGroupId, ProfileId> _toDelete = HashMultimap.create();

   private final int _maxBatchSize;

   private final long _commitIntervalMs;

   UserGroupMemberProcessor(
         final UserGroupImportService userGroupImportService,
         final UserGroupService userGroupService,
         final int maxBatchSize,
         final int commitIntervalMs) {
      _userGroupImportService = userGroupImportService;
      _userGroupService = userGroupService;
      _maxBatchSize = maxBatchSize;
      _commitIntervalMs = commitIntervalMs;
   }

   @Override
   public void init(
         final ProcessorContext context) {
      super.init(context);
      // Wall-clock punctuation fires even when no records arrive, so a partial batch is still
      // written after the interval passes.
      context.schedule(Duration.ofMillis(_commitIntervalMs), PunctuationType.WALL_CLOCK_TIME, timestamp -> {
         flush();
      });
   }

   private void flush() {
      // Nothing is buffered, so logging and the commit are skipped.
      if (_toStore.isEmpty() && _toDelete.isEmpty()) {
         return;
      }

      _log.info("Importing user groups members: addMembers {}, deleteMembers {}", _toStore.size(),
            _toDelete.size());

      // Runs before any update, so each group that gets members either exists in the service or
      // has just been imported.
      _toStore.keySet()
            .forEach(userGroupId -> {
                  if (!_userGroupService.findUserGroup(userGroupId)
                        .isPresent()) {
                     _userGroupImportService.importUserGroup(UserGroupImportModel
                           .createNotYetImported(userGroupId));
                  }
               });
      _toStore.keySet()
            .forEach(
                  userGroupId ->
                        _userGroupService.updateMembers(userGroupId,
                              ImmutableSet.copyOf(_toStore.get(userGroupId)),
                              ImmutableSet.of()));
      // Removals run after additions. A pair never sits in both maps, because process() removes it
      // from one map when it puts it in the other.
      _toDelete.keySet()
            .forEach(
                  userGroupId ->
                        _userGroupService.updateMembers(userGroupId, ImmutableSet.of(),
                              ImmutableSet.copyOf(_toDelete.get(userGroupId))));

      // Requested only after all updates return. If one throws, the buffers are not cleared and no
      // commit is requested for this batch.
      context()
            .commit();

      _toStore.clear();
      _toDelete.clear();

      _log.info("Import done");
   }

   @Override
   public void close() {
      // Flushes whatever is still buffered before the processor goes away; a failure is logged and
      // not rethrown.
      try {
         flush();
         super.close();
      } catch (RuntimeException e) {
         _log.error("Error when closing the kafka stream context", e);
      }
   }

   @Override
   public void process(
         final Membership membership,
         final IsMember isMember) {
      // A null value is a table tombstone, meaning the membership was removed. The latest change of
      // a pair replaces an earlier one still buffered.
      if (isMember == null) {
         _toStore.remove(membership.getUserGroupId(), membership.getProfileId());
         _toDelete.put(
               membership.getUserGroupId(),
               membership.getProfileId());
      } else {
         _toDelete.remove(membership.getUserGroupId(), membership.getProfileId());
         _toStore.put(
               membership.getUserGroupId(),
               membership.getProfileId());
      }
      // Counts pairs across both maps. For example, with a batch size of 3, adding (g1,p1) and
      // (g1,p2) and then removing (g2,p3) triggers a flush on the third record.
      if (_toDelete.size() + _toStore.size() >= _maxBatchSize) {
         flush();
      }
   }
}
