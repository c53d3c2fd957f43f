// Stand-in for the maker's search library (search.shared): a full document for the central search core,
// as a loader builds it; the handler writes it to Solr whole.
package de.braretix.search.shared.model

import java.time.Instant

class JustSocialFullUpdateSolrDocument(
    val id: SearchableId,
    val title: String,
    val app: JustApp,
    val type: SearchType,
    val modifiedAt: Instant?,
    val createdAt: Instant,
    val tenantId: TenantId?,
    val visibleForRoles: Set<String> = emptySet(),
    val translatedAttributes: Map<String, List<String>> = emptyMap(),
    // Values may be null (e.g. a missing image URL); the handler leaves them out.
    val attributes: Map<String, List<String?>> = emptyMap(),
)
