/*
 * Applies each change from the group table straight to the services, one record at a time. A
 * non-null value imports the group with its id, name and tenant id. A null value, which is the
 * table's tombstone for a removed key, deletes the group. A commit is requested after every
 * record, whichever branch ran.
 */
package de.braretix.people.business.usergroup.impl;

import de.braretix.people.business.usergroup.UserGroupImportService;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.business.usergroup.model.UserGroupImportModel;
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.processor.AbstractProcessor;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
class UserGroupProcessor
      extends
      AbstractProcessor<UserGroupId, UserGroupKafkaModel> {

   private final Logger _log = LoggerFactory.getLogger(
         getClass());

   private final UserGroupService _userGroupService;

   private final UserGroupImportService _userGroupImportService;

   UserGroupProcessor(
         final UserGroupService userGroupService,
         final UserGroupImportService userGroupImportService) {
      _userGroupService = userGroupService;
      _userGroupImportService = userGroupImportService;
   }

   @Override
   public void init(
         final ProcessorContext context) {
      super.init(context);
   }

   @Override
   public void close() {
      // Errors while closing are logged and not rethrown.
      try {
         super.close();
      } catch (RuntimeException e) {
         _log.error("Error when closing the kafka stream context", e);
      }
   }

   @Override
   public void process(
         final UserGroupId userGroupId,
         @Nullable final UserGroupKafkaModel userGroup) {
      if (userGroup != null) {
         _log.info("Importing user groups");
         _userGroupImportService.importUserGroup(
               new UserGroupImportModel(userGroupId, userGroup.getName(),
                     userGroup.getTenantId()));
      } else {
         _log.info("Deleting user groups");
         _userGroupService.deleteUserGroup(userGroupId);
      }

      // The import is not batched, so each record can be committed as soon as its service call
      // returns. An exception from the services skips this commit.
      context()
            .commit();
   }
}
