// Stand-in for the maker's search library (search.shared): the tenant a document or a reindex belongs to.
package de.braretix.search.shared.model

import java.util.UUID

data class TenantId(val value: UUID) {
    override fun toString() = value.toString()
}
