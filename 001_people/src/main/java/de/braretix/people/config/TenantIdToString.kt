/*
 * Function object that renders a TenantId as its own toString() text.
 */
package de.braretix.people.config

import de.braretix.people.model.TenantId

internal object TenantIdToString : (TenantId) -> String {
    override fun invoke(tenantId: TenantId) = tenantId.toString()
}
