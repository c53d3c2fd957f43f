/*
 * Stores dynamic profile fields as one row per value, converting fields to rows and rows back into
 * per-profile fields.
 */
package de.braretix.people.persistence.model

import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "ProfileAttribute")
data class DbProfileAttribute(
    @Id val id: UUID,
    val profileId: Long,
    val name: String,
    val value: String,
    val sort: Int,
) {

    companion object {
        /**
         * Each value gets a fresh random id and its list index as sort: name to [a, b] gives sorts
         * 0 and 1.
         */
        fun DynamicProfileFields.toDbProfileAttributes(profileId: ProfileId): List<DbProfileAttribute> =
            fields.map { (name, values) -> values.mapIndexed { index, value -> DbProfileAttribute(UUID.randomUUID(), profileId.id, name, value, index) } }
                .flatten()

        /**
         * Profiles with no rows get no map entry.
         */
        fun Iterable<DbProfileAttribute>.toDynamicProfileFields(): Map<ProfileId, DynamicProfileFields> =
            groupBy { it.profileId }
                .mapKeys { ProfileId(it.key) }
                .mapValues {
                    // Regroups by name and orders by sort, restoring each field's list order.
                    DynamicProfileFields(
                        it.value
                            .groupBy { it.name }
                            .mapValues { it.value.sortedBy { it.sort }.map { it.value } })
                }
    }
}
