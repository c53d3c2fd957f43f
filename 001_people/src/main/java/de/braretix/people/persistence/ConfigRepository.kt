/*
 * Plain CRUD repository for DbConfig rows keyed by UUID; it declares no queries of its own.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbConfig
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ConfigRepository : JpaRepository<DbConfig, UUID>
