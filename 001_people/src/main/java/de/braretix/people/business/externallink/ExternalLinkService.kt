/*
 * Stores tenant-scoped link configurations and turns them into concrete links for a set of data
 * fields. Creation runs the parser's validation before saving a row with a freshly generated UUID.
 * Reading maps the tenant's rows to configs. Link building passes only single-valued fields to the
 * parser and drops configs it cannot fill completely. Deletion is transactional and sends the ids
 * in batches.
 */
package de.braretix.people.business.externallink

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.externallink.model.LinkConfigCreateModel
import de.braretix.people.business.externallink.model.ValidExternalLink
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.ExternalLinkRepository
import de.braretix.people.persistence.model.DbExternalLink
import de.braretix.people.persistence.model.DbExternalLink.Companion.toExternalLinkConfig
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Service
class ExternalLinkService(
    private val linkRepository: ExternalLinkRepository,
    private val linkParser: ExternalLinkParser
) {
    fun createExternalLink(tenantId: TenantId, createModel: LinkConfigCreateModel, creator: ProfileId): ExternalLinkId {
        val insertModel = linkParser.parseAndValidateCreateModel(createModel)
        val link = linkRepository.save(
            DbExternalLink(
                UUID.randomUUID(),
                insertModel.uri,
                tenantId.id,
                creator.id,
                insertModel.description
            )
        )
        return ExternalLinkId(link.id)
    }

    fun getConfiguredLinks(tenantId: TenantId): List<ExternalLinkConfig> =
        linkRepository.findByTenantId(tenantId.id)
    	.map { it.toExternalLinkConfig() }

    fun getLinkFromConfigAndData(
        linkConfigs: List<ExternalLinkConfig>,
        dataFields: Map<String, Collection<String>>
    ): List<ValidExternalLink> {
        val singleValueFields = dataFields.getSingleValueFields()
        // mapNotNull drops every config whose placeholders were not all filled, so the result can
        // be shorter than linkConfigs.
        return linkConfigs.mapNotNull { linkParser.linkFromConfig(it, singleValueFields) }
    }

    @Transactional
    fun deleteExternalLinks(tenantId: TenantId, linkIds: Set<ExternalLinkId>) {
        // Each delete call gets at most 1000 ids. For example, 2500 ids give three calls of 1000,
        // 1000 and 500, and an empty set gives none. All calls are always scoped to the tenant.
        linkIds.map(ExternalLinkId::id)
	        .chunked(1000)
	        .forEach { uuids -> linkRepository.deleteByTenantIdAndIdIn(tenantId.id, uuids) }
    }

    companion object {
        /**
         * Fields with zero or several values are dropped. For example, {"a":["x"], "b":["y","z"],
         * "c":[]} becomes {"a":"x"}, so a link using {b} stays unfilled.
         */
        private fun Map<String, Collection<String>>.getSingleValueFields(): Map<String, String> =
            this.filterValues { it.size == 1 }
                .mapValues { (_, value) -> value.first() }
    }
}
