/*
 * Spring Data JPA repository for user groups, keyed by UUID and mostly scoped by tenant. Methods
 * without @Query are derived from their names. The Stream results must be read inside a
 * transaction and closed so the underlying cursor is released.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroup
import jakarta.persistence.QueryHint
import org.hibernate.jpa.AvailableHints
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.stereotype.Repository
import java.util.Optional
import java.util.UUID
import java.util.stream.Stream

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, UUID> {
    @Query("SELECT u.id FROM DbUserGroup u WHERE u.tenantId = :tenantId")
    fun findIdsByTenantId(tenantId: UUID): Stream<UUID>

    fun findByIdAndTenantId(id: UUID, tenantId: UUID): Optional<DbUserGroup>

    fun findByNameAndTenantId(name: String, tenantId: UUID): List<DbUserGroup>

    @Query("SELECT u.id FROM DbUserGroup u")
    fun findAllIds(): Stream<UUID>

    fun findByAllTenantUsersIsTrueAndTenantId(tenantId: UUID): List<DbUserGroup>

    /**
     * The fetch-size hint of 1000 makes the JDBC driver pull rows in batches while the stream is
     * walked.
     */
    @Query("SELECT u FROM DbUserGroup u")
    @QueryHints(value = [QueryHint(name = AvailableHints.HINT_FETCH_SIZE, value = "1000")])
    fun streamAll(): Stream<DbUserGroup>

    /**
     * Matches groups in every tenant by the literal name 'notYetImported'.
     */
    @Query("SELECT u FROM DbUserGroup u where u.name = 'notYetImported'")
    @QueryHints(value = [QueryHint(name = AvailableHints.HINT_FETCH_SIZE, value = "1000")])
    fun findNotYetImportedGroups(): List<DbUserGroup>
}
