/*
 * Keeps the current profile attribute configuration in memory and answers search and name lookups
 * against it. The Kafka listener applies only records keyed DEFAULT: it turns each DTO into a
 * ProfileAttributeConfig, forces in the four fixed name and title entries, and swaps the finished
 * map into configuration in one assignment. Readers therefore see either the old map or the new
 * one, never one half built. Until a DEFAULT record arrives the map is empty.
 */
package de.braretix.people.business.profile

import com.google.common.base.Enums
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.profile.model.ProfileAttributeConfigKafkaModel
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.utils.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import java.util.Optional

@Service
class ProfileAttributeConfigService : AttributeNameValidator {

    /**
     * Volatile so that a map replaced on the listener thread becomes visible to threads reading
     * it; only the listener can assign it.
     */
    @Volatile
    final var configuration: Map<String, ProfileAttributeConfig> = emptyMap()
        private set

    @KafkaListener(
        topics = [TOPIC],
        containerFactory = "profileAttributeConfigurationListenerContainerFactory"
    )
    internal fun listen(
        records: ConsumerRecords<String?, Array<ProfileAttributeConfigKafkaModel>>
    ) {
        for (consumerRecord in records.filterAndLogDeserializationErrors()) {
            // A RuntimeException from one record is logged and that record skipped, keeping the
            // previous configuration, while later records in the batch are still processed.
            try {
                // Records with any other key, including a null key, are ignored; if a batch holds
                // several DEFAULT records, the last one wins.
                if (DEFAULT_CONFIG_KEY == consumerRecord.key()) {
                    // associate keeps the last DTO for a repeated name, and an unknown type string
                    // falls back to UNKNOWN. A search field is built only for searchable
                    // attributes. The four fixed entries are set afterwards, so they override any
                    // DTO of the same name.
                    val newConfig = consumerRecord.value().associate { dto ->
                        dto.name to ProfileAttributeConfig(
                            Enums.getIfPresent(
                                ProfileAttributeConfig.AttributeType::class.java,
                                dto.type
                            ).or(ProfileAttributeConfig.AttributeType.UNKNOWN),
                            dto.name,
                            dto.isVisibleOnBadge,
                            dto.isSearchable,
                            dto.isFacetable,
                            dto.isClickable,
                            dto.isPhoneNumber,
                            if (dto.isSearchable) SearchField.dynamic(
                                dto.name,
                                dto.isPhoneNumber,
                                dto.isSearchable
                            ) else null,
                            dto.translatedValues
                        )
                    }.toMutableMap().apply {
                        set(ProfileAttributeConfig.FIRST_NAME.name, ProfileAttributeConfig.FIRST_NAME)
                        set(ProfileAttributeConfig.LAST_NAME.name, ProfileAttributeConfig.LAST_NAME)
                        set(ProfileAttributeConfig.TITLE.name, ProfileAttributeConfig.TITLE)
                        set(ProfileAttributeConfig.ADDITIONAL_TITLE.name, ProfileAttributeConfig.ADDITIONAL_TITLE)
                    }
                    configuration = newConfig.toMap()
                }
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to process profile attribute config record with {} = {} - {}",
                    consumerRecord.key(),
                    consumerRecord.value(),
                    e.message
                )
            }
        }
    }

    fun searchFields(): List<SearchField> {
        return configuration.values
            .filter { it.isSearchable }
            .map { it.searchField }
            .filter { it.isPresent }
            .map { it.get() }
    }

    /**
     * Needs both the facetable flag and a present search field, so a DTO with isFacetable true and
     * isSearchable false gets no search field above and is left out.
     */
    fun facetableFields(): List<SearchField> {
        return configuration.values
            .filter { it.isFacetable }
            .map { it.searchField }
            .filter { it.isPresent }
            .map { it.get() }
    }

    fun configFor(searchField: SearchField): Optional<ProfileAttributeConfig> {
        return Optional.ofNullable(configuration[searchField.attributeName])
    }

    /**
     * Returns true for an empty list, and false for any name before the first DEFAULT record.
     */
    override fun attributeNamesAreValid(attributeNames: List<String>): Boolean {
        return configuration.keys.containsAll(attributeNames)
    }

    override fun attributeNameIsValid(attributeName: String): Boolean {
        return configuration.containsKey(attributeName)
    }

    companion object {
        const val TOPIC = "just.persons.profileAttributesConfig"
        private const val DEFAULT_CONFIG_KEY = "DEFAULT"
        private val LOG = LoggerFactory.getLogger(ProfileAttributeConfigService::class.java)
    }
}
