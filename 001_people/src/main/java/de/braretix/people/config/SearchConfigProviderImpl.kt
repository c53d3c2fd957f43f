/*
 * Supplies the shared search flag from the property just.common.nextSearchEnabled, which is false
 * when the property is unset.
 */
package de.braretix.people.config

import de.braretix.search.shared.SearchConfigProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * With refresh scope, the bean is rebuilt after a context refresh, so a changed property value
 * reaches callers.
 */
@RefreshScope
@Service
class SearchConfigProviderImpl(
    @Value("\${just.common.nextSearchEnabled:false}")
    override val nextSearchEnabled: Boolean
) : SearchConfigProvider
