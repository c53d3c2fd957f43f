/*
 * Reads and updates per-tenant feature settings stored through ConfigRepository. Every method
 * first loads the tenant's DbConfig by its id and falls back to a fresh default entity when none
 * is stored. Each setter changes one field on that entity and saves it, so a tenant's first setter
 * call stores the defaults together with the changed flag. getFeatureConfig converts the entity
 * into an immutable FeatureConfig and never saves.
 */
package de.braretix.people.config

import de.braretix.people.config.FeatureConfig.Companion.toFeatureConfig
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.ConfigRepository
import de.braretix.people.persistence.model.DbConfig
import org.springframework.stereotype.Service

@Service
class ConfigService(
    private val configRepository: ConfigRepository
) {

    fun getFeatureConfig(tenantId: TenantId): FeatureConfig {
        return getFeatureConfigForTenant(tenantId).toFeatureConfig()
    }

    private fun getFeatureConfigForTenant(tenantId: TenantId): DbConfig {
        val config = configRepository.findById(tenantId.id)
        // The default entity has four false Boolean arguments and the number 5 * 60 * 1000 =
        // 300000; it is not saved here.
        return config.orElseGet { DbConfig(tenantId.id, false, false, false, 5 * 60 * 1000, false) }
    }

    fun setBirthdayListEnabled(tenantId: TenantId, enabled: Boolean) {
        // also returns the same entity after the change, so save receives the modified object.
        configRepository.save(getFeatureConfigForTenant(tenantId).also {
            it.isBirthdayListEnabled = enabled
        })
    }

    fun setAbsenceStatusEnabled(tenantId: TenantId, enabled: Boolean) {
        configRepository.save(getFeatureConfigForTenant(tenantId).also {
            it.isAbsenceStatusEnabled = enabled
        })
    }

    fun setAbsenceNoteEnabled(tenantId: TenantId, enabled: Boolean) {
        configRepository.save(getFeatureConfigForTenant(tenantId).also {
            it.isAbsenceNoteEnabled = enabled
        })
    }

    fun setScimOverrideJustGroups(tenantId: TenantId, enabled: Boolean) {
        configRepository.save(getFeatureConfigForTenant(tenantId).also {
            it.scimOverrideJustGroups = enabled
        })
    }
}
