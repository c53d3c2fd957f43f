/*
 * Spring application event that carries nothing beyond its required source object.
 */
package de.braretix.people.business.event

import org.springframework.context.ApplicationEvent

class InternalPublishAllUsergroupsEvent(
    source: Any,
) : ApplicationEvent(source)
