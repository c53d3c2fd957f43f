/*
 * Gives every entity that extends it creation and last-modified timestamp columns, which Spring
 * Data's auditing listener fills in when the entity is persisted or updated.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EntityListeners
import jakarta.persistence.MappedSuperclass
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener
import java.io.Serializable
import java.time.Instant

@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class DbAuditModel : Serializable {
    /**
     * Set once on insert, and updatable = false keeps later updates from writing it back.
     */
    @CreatedDate
    @Column(nullable = false, updatable = false)
    var createdAt: Instant? = null

    @LastModifiedDate
    @Column(nullable = false)
    var updatedAt: Instant? = null
}
