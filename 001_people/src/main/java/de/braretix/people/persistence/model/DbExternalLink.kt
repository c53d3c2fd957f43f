/*
 * Maps ExternalLink table rows to an entity and converts each into the business
 * ExternalLinkConfig.
 */
package de.braretix.people.persistence.model

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.model.ExternalLinkId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "ExternalLink")
data class DbExternalLink(
    @Id val id: UUID,
    val uri: String,
    val tenantId: UUID,
    val creatorId: Long,
    val description: String,
) : DbAuditModel() {

    companion object {
        /**
         * Only id, uri and description are carried over; tenantId and creatorId are dropped.
         */
        fun DbExternalLink.toExternalLinkConfig() =
            ExternalLinkConfig(ExternalLinkId(id), uri, description)
    }
}
