/*
 * A Spring service, not active under the test profile, that assembles the user group import stream
 * and hands it to the shared processor base class. The constructor reads the Kafka settings and
 * the batch settings from configuration. It wires them, together with the two services, into the
 * stream supplier and its processor factories.
 */
package de.braretix.people.business.usergroup.impl;

import de.braretix.people.business.AbstractProcessorServiceImpl;
import de.braretix.people.business.usergroup.UserGroupImportService;
import de.braretix.people.business.usergroup.UserGroupService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
@Profile("!test")
public class UserGroupProcessorServiceImpl
      extends
      AbstractProcessorServiceImpl {

   private final UserGroupService _userGroupService;

   @Autowired
   UserGroupProcessorServiceImpl(
         @Value("${kafka.bootstrapServers}")
         final String kafkaBootstrapServers,
         @Value("${kafka.streams.stateDir}")
         final String kafkaStreamsStateDir,
         final UserGroupService userGroupService,
         final UserGroupImportService userGroupImportService,
         @Value("${just.people.userGroupMemberProcessor.maxBatchSize}")
         final int maxBatchSize,
         @Value("${just.people.userGroupMemberProcessor.commitIntervalMs}")
         final int commitIntervalMs) {
      // Kafka Streams asks for a processor per task, so each call creates a new one.
      super(new UserGroupImportKafkaStreamsSupplier(
            kafkaBootstrapServers,
            kafkaStreamsStateDir,
            () -> new UserGroupProcessor(userGroupService, userGroupImportService),
            () -> new UserGroupMemberProcessor(userGroupImportService, userGroupService, maxBatchSize,
                  commitIntervalMs)));
      // Kept only for preConditionsMet.
      _userGroupService = userGroupService;
   }

   @Override
   public boolean preConditionsMet() {
      // Ties the precondition to the availability of the user group service, which both processors
      // call.
      return _userGroupService.isAvailable();
   }

}
