/*
 * MyBatis mapper that issues the SQL for the external_link table: it inserts one row, selects all
 * rows of a tenant into ExternalLinkBO through its constructor, and deletes a set of ids. Each
 * statement either writes or filters on tenant_id, so every read and delete stays inside one
 * tenant.
 */
package de.braretix.people.domain.impl.externallink;

import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkBO;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.profile.ProfileId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.type.JdbcType;

@Mapper
@ParametersAreNonnullByDefault
public interface ExternalLinkMapper {

    @Insert({
        "INSERT INTO external_link(id, uri, creator_id, tenant_id, description) ",
        "VALUES (#{id}, #{uri}, #{creatorId}, #{tenantId}, #{description})"
    })
    void createExternalLink(
        @Param("id") ExternalLinkId id,
        @Param("creatorId") ProfileId creatorId,
        @Param("tenantId") TenantId tenantId,
        @Param("uri") String uri,
        @Param("description") String description
    );

    /**
     * The Arg order id, uri, tenant_id, creator_id, description must match the parameter order of
     * an ExternalLinkBO constructor, since the values are passed by position.
     */
    @ConstructorArgs({
        @Arg(javaType = ExternalLinkId.class, column = "id", id = true),
        @Arg(javaType = String.class, column = "uri", jdbcType = JdbcType.VARCHAR),
        @Arg(javaType = TenantId.class, column = "tenant_id"),
        @Arg(javaType = ProfileId.class, column = "creator_id"),
        @Arg(javaType = String.class, column = "description", jdbcType = JdbcType.VARCHAR)
    })
    @Select({
        "<script>",
        "SELECT id, uri, tenant_id, creator_id, description ",
        "FROM external_link",
        "WHERE tenant_id = #{tenantId}",
        "</script>"
    })
    @ResultType(ExternalLinkBO.class)
    @Nonnull
    List<ExternalLinkBO> getAllExternalLinks(@Param("tenantId") final TenantId tenantId);

    /**
     * The foreach expands the set into placeholders, so two ids give id IN (?, ?). The tenant_id
     * condition leaves ids belonging to other tenants untouched.
     */
    @Delete(
        "<script>DELETE FROM external_link WHERE tenant_id = #{tenantId} AND id IN (" +
            "<foreach collection='linkIds' item='i' separator=','>#{i}</foreach>)</script>")
    void deleteLinksById(
        @Param("tenantId") final TenantId tenantId,
        @Param("linkIds") final ImmutableSet<ExternalLinkId> linkIds);
}
