package de.braretix.people.business.profile

import de.braretix.people.business.event.ProfilesCreatedEvent
import de.braretix.people.business.event.ProfilesDeletedEvent
import de.braretix.people.business.event.ProfilesUpdatedEvent
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.profile.model.KafkaProfileDto
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.Profile.Companion.toProfile
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.Absence
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.ProfileId.Companion.toProfileIds
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.AbsenceRepository
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.persistence.BirthdayReminderSubscriptionRepository
import de.braretix.people.persistence.ProfileAttributeRepository
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.model.DbAbsence
import de.braretix.people.persistence.model.DbAbsence.Companion.toAbsence
import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.people.persistence.model.DbBirthdayReminderId
import de.braretix.people.persistence.model.DbBirthdayReminderSubscription
import de.braretix.people.persistence.model.DbProfile
import de.braretix.people.persistence.model.DbProfileAttribute
import de.braretix.people.persistence.model.DbProfileAttribute.Companion.toDbProfileAttributes
import de.braretix.people.persistence.model.DbProfileAttribute.Companion.toDynamicProfileFields
import de.braretix.people.persistence.transaction.TransactionSupport
import de.braretix.people.utils.filterAndLogDeserializationErrors
import de.braretix.people.utils.filterNotNullValues
import de.braretix.people.utils.mapToSet
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

@Service
class ProfileService(
    private val profileRepository: ProfileRepository,
    private val profileAttributeRepository: ProfileAttributeRepository,
    private val birthdayReminderRepository: BirthdayReminderRepository,
    private val birthdayReminderSubscriptionRepository: BirthdayReminderSubscriptionRepository,
    private val absenceRepository: AbsenceRepository,
    private val transactionSupport: TransactionSupport,
    private val externalLinkService: ExternalLinkService,
    private val applicationEventPublisher: ApplicationEventPublisher
) {
    companion object {
        const val PERSON_TOPIC = "just.persons"
        const val PERSON_PROFILE_ATTRIBUTES_TOPIC = "just.persons.profileAttributes"

        private const val PROFILE_LISTENER_ID = "profileConsumer"
        private const val PROFILE_ATTRIBUTES_LISTENER_ID = "profileAttributesConsumer"
        private val LOG: Logger = LoggerFactory.getLogger(ProfileService::class.java)
    }

    /**
     * Converts a profile search read model to a profile
     *
     * @param profileSearchReadModel The profile search read model
     * @return Profile object
     */
    fun getProfile(profileSearchReadModel: ProfileSearchReadModel): Profile {
        return profileSearchReadModel.toProfile()
    }

    /**
     * Converts a profile search read model to a profile with external links
     *
     * @param profileSearchReadModel The profile search read model
     * @param configuredLinks Configured links for a given tenant
     * @return Profile object
     */
    fun getProfile(
        profileSearchReadModel: ProfileSearchReadModel, configuredLinks: List<ExternalLinkConfig>
    ): Profile {
        val fields = profileSearchReadModel.fields
        // With no fields there is no data to build links from, so the link lookup is skipped.
        if (fields.isEmpty()) {
            return profileSearchReadModel.toProfile()
        }
        val links = externalLinkService.getLinkFromConfigAndData(configuredLinks, fields)
        return profileSearchReadModel.toProfile(links)
    }

    /**
     * Gets the tenant id of a profile
     *
     * @param profileId The profile id of the profile
     * @return The tenant id associated with the profile
     */
    fun getProfileTenantId(profileId: ProfileId): TenantId? {
        return profileRepository.getReferenceById(profileId.id).tenantId?.let { TenantId(it) }
    }

    /**
     * Saves the given reference for the current logged in user
     *
     * @param profileId The profile id of the logged in user
     * @param reminderProfileId The profile id of the profile to be remembered
     */
    fun saveBirthdayReminder(profileId: ProfileId, reminderProfileId: ProfileId) {
        birthdayReminderRepository.save(DbBirthdayReminder(profileId.id, reminderProfileId.id))
    }

    /**
     * Gets the status of the current birthday reminder for the current logged in user
     *
     * @param profileId The profile id of the logged in user
     * @return `true` if the reminder is active, `false` otherwise
     */
    fun isAllBirthdayReminderActive(profileId: ProfileId): Boolean {
        return birthdayReminderSubscriptionRepository.existsById(profileId.id)
    }

    /**
     * Changes the status of the current reminder for the current logged in user
     *
     * @param profileId The profile id of the logged in user
     * @param active `true` if the reminder needs to be active, `false` otherwise
     * @return `true` if the reminder is now active, `false` otherwise
     */
    fun setAllBirthdayReminderActive(profileId: ProfileId, active: Boolean): Boolean {
        if (active) {
            birthdayReminderSubscriptionRepository.save(DbBirthdayReminderSubscription(profileId.id))
        } else {
            birthdayReminderSubscriptionRepository.deleteById(profileId.id)
        }
        // This echoes the requested state. It is not read back from the repository.
        return active
    }

    /**
     * Deletes the given reference for the current logged in user
     *
     * @param profileId The profile id of the logged in user
     * @param reminderProfileId The profile id of the profile to be remembered
     */
    fun deleteBirthdayReminder(profileId: ProfileId, reminderProfileId: ProfileId) {
        birthdayReminderRepository.deleteById(DbBirthdayReminderId(profileId.id, reminderProfileId.id))
    }

    /**
     * Gets the reminder profiles for the logged in user
     *
     * @param profileId The profile id of the logged in user
     * @param profileIdsToCheck Profile ids to check against the reminder list
     * @return Set of profile ids describing the reminded profiles
     */
    fun getBirthdayReminderProfiles(profileId: ProfileId, profileIdsToCheck: Set<ProfileId>): Set<ProfileId> {
        // Ids are passed in chunks of at most 1000 per query. Only ids from profileIdsToCheck that
        // the user has a reminder for are returned.
        return (
            profileIdsToCheck.map { it.id }.chunked(1000).flatMap { ids ->
                birthdayReminderRepository.getBirthdayReminderProfileIds(profileId.id, ids)
            }
        ).toProfileIds()
    }

    fun findUndeletedProfileByIds(profileIds: Iterable<ProfileId>): Map<ProfileId, Profile> {
        // The ids are queried in chunks of at most 1000, so 2500 ids take three queries (1000,
        // 1000, 500). Deleted profiles are filtered out, and duplicate ids collapse in
        // associateBy.
        return profileIds.map { it.id }.chunked(1000).flatMap { ids ->
            val profileAttributes = profileAttributeRepository.findAllByProfileIdIn(ids).toDynamicProfileFields()
            profileRepository.findAllByDeletedIsFalseAndIdIn(ids).mapToSet { dbProfile ->
                val profileAttribute = profileAttributes[ProfileId(dbProfile.id)]
                // A profile with no stored attributes gets empty fields rather than being dropped.
                DbProfile.toProfile(dbProfile, profileAttribute?.fields ?: emptyMap())
            }
        }.associateBy(Profile::id)
    }

    /**
     * With idIsGroup false, the listener id does not serve as the consumer group id.
     */
    @KafkaListener(
        id = PROFILE_LISTENER_ID,
        containerFactory = "profileListenerFactory",
        topics = [PERSON_TOPIC],
        idIsGroup = false
    )
    internal fun onProfileChanged(records: ConsumerRecords<ProfileId, KafkaProfileDto?>) {
        // associateBy keeps the last record per key, so a profile changed several times in one
        // batch is saved and announced once, with its latest state. A tombstone carries no profile
        // (deletion is the soft-delete flag), so nothing is saved for it.
        val changedProfiles = records.filterAndLogDeserializationErrors()
            .associateBy(ConsumerRecord<ProfileId, KafkaProfileDto?>::key)
            .mapNotNull { (_, record) -> record.value()?.let { DbProfile.toDbProfile(it) } }

        // This must run before saveAll. Afterwards every id in the batch would exist, and no
        // profile could be told apart as new.
        val knownProfiles = profileRepository.findAllById(changedProfiles.map(DbProfile::id)).map(DbProfile::id).toSet()

        profileRepository.saveAll(changedProfiles)

        // The first list holds the ids flagged deleted and the second holds the rest. A deleted
        // profile never shows up in the created or updated events.
        val (deletedProfiles, updatedProfiles) = changedProfiles.partition(DbProfile::deleted)
            .toList().map { list -> list.map(DbProfile::id) }

        if (deletedProfiles.isNotEmpty()) {
            applicationEventPublisher.publishEvent(
                ProfilesDeletedEvent(this, deletedProfiles.toProfileIds())
            )
            LOG.info("Deleted ${deletedProfiles.size} profile(s)")
        }
        // New profiles are the non-deleted ids missing before the save. They are also included in
        // the ProfilesUpdatedEvent below, so listeners on both events see them.
        val newProfilesAndTenant = (updatedProfiles - knownProfiles).associateWith { profileId ->
            changedProfiles
                .find { it.id == profileId }
                ?.tenantId
                ?.let { TenantId(it) }
        }.mapKeys { ProfileId(it.key) }
        if (newProfilesAndTenant.isNotEmpty()) {
            applicationEventPublisher.publishEvent(ProfilesCreatedEvent(this, newProfilesAndTenant))
            LOG.info("Added ${newProfilesAndTenant.size} profile(s)")
        }
        if (updatedProfiles.isNotEmpty()) {
            applicationEventPublisher.publishEvent(ProfilesUpdatedEvent(this, updatedProfiles.toProfileIds()))
            LOG.info("Updated ${updatedProfiles.size} profile(s)")
        }
    }

    @KafkaListener(
        id = PROFILE_ATTRIBUTES_LISTENER_ID,
        containerFactory = "profileAttributesListenerFactory",
        topics = [PERSON_PROFILE_ATTRIBUTES_TOPIC],
        idIsGroup = false
    )
    internal fun onProfileAttributesChanged(records: ConsumerRecords<ProfileId, DynamicProfileFields?>) {
        // The last record per key wins. A null record value becomes a null list, which clears that
        // profile's attributes without writing new ones.
        val attributeChanges = records.filterAndLogDeserializationErrors()
            .associateBy(ConsumerRecord<ProfileId, DynamicProfileFields?>::key)
            .mapValues { it.value.value()?.let { value -> value.toDbProfileAttributes(it.key) } }

        saveProfileAttributes(attributeChanges)

        LOG.info("Updated profile attributes of ${attributeChanges.size} profiles")
    }

    private fun saveProfileAttributes(profileAttributes: Map<ProfileId, List<DbProfileAttribute>?>) {
        if (profileAttributes.isEmpty()) {
            return
        }

        // Delete and insert share one transaction, so the old attributes of a profile are never
        // removed without the new ones being written.
        transactionSupport.doInTransaction {
            // Existing rows for every key are removed, including keys whose value is null or
            // empty, so the batch fully replaces their attributes.
            profileAttributes.keys.map { it.id }.chunked(1000).forEach {
                this.profileAttributeRepository.deleteByProfileIdIn(it)
            }

            profileAttributes.filterNotNullValues().filterValues(List<DbProfileAttribute>::isNotEmpty)
                .values.flatten()
                .run { if (isNotEmpty()) this@ProfileService.profileAttributeRepository.saveAll(this) }
        }
        // This is published after the transaction block returns and covers every key, including
        // profiles whose attributes were only cleared.
        applicationEventPublisher.publishEvent(ProfilesUpdatedEvent(this, profileAttributes.keys))
    }

    private fun getAbsenceOrDefault(id: Long): DbAbsence {
        // A profile without a stored row counts as absent with no note. Both change methods then
        // insert a row the first time they run.
        return this.absenceRepository.findAbsenceByProfileId(id).orElse(DbAbsence(id, true, ""))
    }

    fun getAbsenceInformation(profileId: ProfileId): Absence {
        val absence = getAbsenceOrDefault(profileId.id)
        return absence.toAbsence()
    }

    fun changeAbsenceStatus(profileId: ProfileId, isAbsent: Boolean): Absence {
        val absenceToUpdate = getAbsenceOrDefault(profileId.id)
        absenceToUpdate.isAbsent = isAbsent
        val savedAbsence = absenceRepository.save(absenceToUpdate)
        return savedAbsence.toAbsence()
    }

    fun changeAbsenceNote(profileId: ProfileId, absenceNote: String): Absence {
        val absenceToUpdate = getAbsenceOrDefault(profileId.id)
        // The note is stored trimmed, so surrounding whitespace is never persisted.
        absenceToUpdate.absenceNote = absenceNote.trim()
        val savedAbsence = absenceRepository.save(absenceToUpdate)
        return savedAbsence.toAbsence()
    }

    fun getAbsenceInformationForProfiles(profileIds: Set<ProfileId>): Map<ProfileId, Absence> {
        val dbResult =
            profileIds
                .chunked(1000).flatMap { absenceRepository.findAbsenceByProfileIdIn(it.map { profileId -> profileId.id }) }
                .associate { ProfileId(it.profileId) to it.toAbsence() }

        val missingProfileIds = profileIds - dbResult.keys
        // Profiles without a row get the same default as getAbsenceOrDefault. The two defaults
        // must stay in sync.
        val result = missingProfileIds.associateWith { Absence(isAbsent = true, absenceNote = "") }
        // Every requested id is present in the result.
        return dbResult + result
    }
}
