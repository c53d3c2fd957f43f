/*
 * Membership rows link user groups to profiles under a composite key. Besides plain lookups and
 * deletes, it offers a streamed full scan, a Postgres-native checksum over all memberships, and
 * paged listings sorted by profile name via a join on profiles.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroupMember
import de.braretix.people.persistence.model.DbUserGroupMemberId
import jakarta.persistence.QueryHint
import org.hibernate.jpa.AvailableHints
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID
import java.util.stream.Stream

@Repository
interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {

    fun findByUserGroupId(userGroupId: UUID): List<DbUserGroupMember>

    fun findByProfileIdIn(profileIds: Collection<Long>): List<DbUserGroupMember>

    /**
     * A derived delete loads each member of the group before removing it.
     */
    fun deleteByUserGroupId(userGroupId: UUID)

    @Modifying
    @Query("DELETE FROM DbUserGroupMember m WHERE m.userGroupId = :userGroupId AND m.profileId IN :profileIds")
    fun deleteByUserGroupIdAndProfileIds(userGroupId: UUID, profileIds: Set<Long>)

    /**
     * A fetch size of 1000 lets the driver pull rows in batches; the Stream must be closed and
     * used inside a transaction.
     */
    @Query("SELECT m FROM DbUserGroupMember m")
    @QueryHints(value = [QueryHint(name = AvailableHints.HINT_FETCH_SIZE, value = "1000")])
    fun streamAll(): Stream<DbUserGroupMember>

    /**
     * Each row becomes a string of the form USER_GROUP,group@PROFILE,profile. The strings are
     * sorted, joined with commas and hashed with MD5, so equal membership sets give equal
     * checksums. An empty table gives null because ARRAY_AGG over no rows is null.
     */
    @Query(
        value = """
        SELECT MD5(ARRAY_TO_STRING(ARRAY_AGG(membership),',')) AS checksum FROM (
            SELECT 'USER_GROUP,' || user_group_id || '@PROFILE,' || profile_id as membership 
            FROM user_group_member ORDER BY membership
        ) AS members
        """,
        nativeQuery = true,
    )
    fun getUserGroupMembershipChecksumPostgres(): String?

    @Query(
        """
        SELECT m
        FROM DbUserGroupMember m
        LEFT JOIN DbProfile p ON
            m.profileId = p.id
        WHERE
            m.userGroupId = :userGroupId
            AND p.active = true
        ORDER BY p.lastName, p.firstName
        """,
    )
    /**
     * Because p.active = true sits in WHERE, the left join drops members whose profile is missing
     * or inactive; results are ordered by last name, then first name.
     */
    fun findActiveByUserGroupId(
        @Param("userGroupId") userGroupId: UUID,
        pageable: Pageable,
    ): Page<DbUserGroupMember>

    @Query(
        """
        SELECT m
        FROM DbUserGroupMember m
        LEFT JOIN DbProfile p ON
            m.profileId = p.id
        WHERE
            m.userGroupId = :userGroupId
        ORDER BY p.lastName, p.firstName
        """,
    )
    /**
     * Unlike the active variant, this keeps members whose profile is inactive or missing, still
     * ordered by last name, then first name.
     */
    fun findByUserGroupId(
        @Param("userGroupId") userGroupId: UUID,
        pageable: Pageable,
    ): Page<DbUserGroupMember>
}
