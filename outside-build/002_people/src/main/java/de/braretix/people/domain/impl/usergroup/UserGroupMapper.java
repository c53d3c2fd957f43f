package de.braretix.people.domain.impl.usergroup;

import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.UserGroupIdProfileIdPair;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupBO;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupRole;
import de.braretix.permission.client.model.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis mapper for user group data.
 */
@Mapper
@ParametersAreNonnullByDefault
public interface UserGroupMapper {

  /**
   * Gets all user groups with the provided ids.
   *
   * @param resultHandler the consumer for each user group
   * @param ids           the ids of the user groups we want to retrieve
   */
  @ConstructorArgs({
      // These arguments are matched to the UserGroupBO constructor by position, so their order
      // must follow its parameter order. id = true marks the id column for MyBatis result
      // handling. The same list appears on forAllUserGroups and both must stay in sync. The ids
      // list must not be empty, since the foreach would then render "IN ()", which is not valid
      // SQL.
      @Arg(javaType = UserGroupId.class, column ="id", id = true),
      @Arg(javaType = TenantId.class, column = "tenant_id"),
      @Arg(javaType = String.class, column = "name", jdbcType = JdbcType.VARCHAR),
      @Arg(javaType = ProfileId.class, column = "creator_id"),
      @Arg(javaType = boolean.class, column = "all_tenant_users"),
      @Arg(javaType = boolean.class, column = "imported")
  })
  @Select({"<script>",
           "SELECT id, tenant_id, name, creator_id, all_tenant_users, imported FROM user_group ",
           "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
           "</script>"})
  @ResultType(UserGroupBO.class)
  void getUserGroups(ResultHandler<UserGroupBO> resultHandler,
                     @Param("ids") List<UserGroupId> ids);

  /**
   * Creates a new user group in the database.
   *
   * @param id the id of the new user group
   *
   * @param creator the creator of the new user group
   *
   * @param name the name of the new user group
   *
   * @param tenantId the tenant that owns the new user group
   */
  @Insert({"INSERT INTO user_group(id, tenant_id, name, creator_id, all_tenant_users, imported)",
           "VALUES (#{id}, #{tenantId}, #{name}, #{creator}, 'f', #{imported})"})
  void createUserGroup(@Param("id") UserGroupId id,
                       @Nullable @Param("creator") ProfileId creator,
                       @Param("name") String name,
                       @Param("tenantId") TenantId tenantId,
                       @Param("imported") boolean imported);

  /**
   * Creates a new user group in the database.
   *
   * @param id the id of the new user group
   *
   * @param name the name of the new user group
   *
   * @param tenantId the tenant that owns the new user group
   */
  @Insert({"<script>",
    "INSERT INTO user_group(id, tenant_id, name, all_tenant_users)",
    "   SELECT #{id}, #{tenantId}, #{name}, 't'",
    "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
    "   WHERE NOT EXISTS (",
    "       SELECT 1 FROM user_group WHERE tenant_id = #{tenantId} and all_tenant_users = 't')",
    "</script>"})
  void createAllTenantUsersGroup(@Param("id") UserGroupId id,
                                 @Param("name") String name,
                                 @Param("tenantId") TenantId tenantId);

  /**
   * Adds a member to a user group.
   *
   * @param userGroupId the user group to add the member to
   *
   * @param memberId the id of the new member
   */
  @Insert({"<script>",
           "INSERT INTO user_group_member(user_group_id, profile_id)",
           "   SELECT #{userGroupId}, #{memberId}",
           "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
           "   WHERE NOT EXISTS (",
           "       SELECT 1 FROM user_group_member WHERE user_group_id = #{userGroupId} and profile_id = #{memberId})",
           "</script>"})
  void addMemberToGroup(@Param("userGroupId") UserGroupId userGroupId,
                        @Param("memberId") ProfileId memberId);

  /**
   * Removes a member from a user group. If the member is not a member of the group, then nothing happens.
   *
   * @param userGroupId the user group to remove the member from
   *
   * @param memberId the id of the member to remove
   */
  @Delete("DELETE FROM user_group_member WHERE user_group_id = #{userGroupId} and profile_id = #{memberId}")
  void removeMemberFromGroup(@Param("userGroupId") UserGroupId userGroupId,
                             @Param("memberId") ProfileId memberId);

  /**
   * Gets the members of a user group.
   *
   * @param userGroupId the id of the user group
   *
   * @return all ids of profiles that are members of the user group
   */
  @Select("SELECT profile_id FROM user_group_member WHERE user_group_id = #{userGroupId}")
  @Nonnull
  @ResultType(ProfileId.class)
  Set<ProfileId> getMembersOfGroup(UserGroupId userGroupId);

  /**
   * Processes all user groups with the given handler.
   *
   * @param resultHandler the handler for results
   */
  @ConstructorArgs({
      // Same constructor mapping as getUserGroups. The order follows the UserGroupBO constructor
      // parameters, so a change to that constructor must be made in both places. Every row of
      // user_group is streamed to the handler, with no filter by tenant.
      @Arg(javaType = UserGroupId.class, column ="id", id = true),
      @Arg(javaType = TenantId.class, column = "tenant_id"),
      @Arg(javaType = String.class, column = "name", jdbcType = JdbcType.VARCHAR),
      @Arg(javaType = ProfileId.class, column = "creator_id"),
      @Arg(javaType = boolean.class, column = "all_tenant_users"),
      @Arg(javaType = boolean.class, column = "imported")
  })
  @Select("SELECT id, tenant_id, name, creator_id, all_tenant_users, imported FROM user_group")
  @ResultType(UserGroupBO.class)
  void forAllUserGroups(ResultHandler<UserGroupBO> resultHandler);

  /**
   * Gets the user groups for the given profile ids.
   *
   * @param resultHandler the consumer gets the profile ID as key and the user group id as value
   *
   * @param ids the ids to search user groups for
   */
  @Select({"<script>",
           "SELECT profile_id, user_group_id",
           "FROM user_group_member",
           "WHERE profile_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
           "</script>"})
  @Results({
      // Each row reaches the handler as a map with the entries "key" (ProfileId) and "value"
      // (UserGroupId). Renaming these properties changes the map keys the handler reads. A profile
      // in three groups yields three rows with the same key. A profile in no group yields no row
      // at all. The ids list must not be empty, since "IN ()" is not valid SQL.
      @Result(column = "profile_id", property = "key", javaType = ProfileId.class),
      @Result(column = "user_group_id", property = "value", javaType = UserGroupId.class)
  })
  @ResultType(Map.class)
  void getUserGroupsForProfiles(ResultHandler<Map<String, Object>> resultHandler,
                                @Param("ids") List<ProfileId> ids);

  /**
   * Gets the memberships of all users.
   *
   * @param resultHandler the consumer gets the user group id as key and the profile id as value
   */
  @ConstructorArgs({
      // Positional constructor arguments: the group id comes first and the profile id second,
      // matching the UserGroupIdProfileIdPair constructor. Columns are picked by name, so the
      // SELECT column order is not what sets this order.
      @Arg(javaType = UserGroupId.class, column ="user_group_id"),
      @Arg(javaType = ProfileId.class, column = "profile_id")
  })
  @Select("SELECT user_group_id, profile_id FROM user_group_member")
  @ResultType(UserGroupIdProfileIdPair.class)
  void forAllUserGroupMemberships(ResultHandler<UserGroupIdProfileIdPair> resultHandler);

  /**
   * Deletes a single user group.
   *
   * @param groupId the id of the deleted user group
   */
  @Delete("DELETE FROM user_group WHERE id = #{groupId}")
  void deleteUserGroup(@Param("groupId") UserGroupId groupId);

  /**
   * Renames a user group in the database.
   *
   * @param groupId the id of the renamed user group
   *
   * @param name the new name of the user group
   */
  @Update("UPDATE user_group SET name = #{name} WHERE id = #{groupId}")
  void renameUserGroup(UserGroupId groupId,
                       String name);

  /**
   * Returns the user groups, where a profile still is a member, but that is not allowed anymore after removing a tenant.
   *
   * @param profileId the profile to get the user groups to remove from
   *
   * @param tenantIds all tenant ids of the profile that still have no deleted assignment
   *
   * @return the user groups that are not valid anymore
   */
  @Select({"<script> ",
           "SELECT g.id from user_group_member m JOIN user_group g ON m.user_group_id=g.id WHERE profile_id=#{profileId} ",
           "AND g.tenant_id ",
           "NOT IN (<foreach collection='tenantIds' item='tenantId' separator=','>#{tenantId}</foreach>)",
           "</script>"})
  @ResultType(UserGroupId.class)
  @Nonnull
  Set<UserGroupId> getUserGroupsToRemoveForProfile(@Param("profileId") ProfileId profileId,
                                                   @Param("tenantIds") Set<TenantId> tenantIds);

  /**
   * Gets the roles of the given user groups.
   *
   * @param resultHandler the consumer gets the user group id, the role and the user group role for each entry
   *
   * @param userGroups user group ids to search the user group roles for
   */
  @Select({"<script>",
          "SELECT user_group_id, role, user_group_role FROM user_group_roles",
          "WHERE user_group_id IN (<foreach collection='user_groups' item='i' separator=','>#{i}</foreach>)",
          "</script>"})
  @Results({
      // Each row becomes a map with the entries "row" (group id), "col" (role) and "value" (user
      // group role), which is one cell of a group × role table. A group with no roles produces no
      // rows. The user_groups list must not be empty, since "IN ()" is not valid SQL.
      @Result(column = "user_group_id", property ="row", javaType = UserGroupId.class),
      @Result(column = "role", property ="col", javaType = Role.class),
      @Result(column = "user_group_role", property = "value", javaType = UserGroupRole.class)
  })
  @ResultType(Map.class)
  void getUserGroupRoles(ResultHandler<Map<String, Object>> resultHandler,
                         @Param("user_groups") List<UserGroupId> userGroups);

  /**
   * Stores a role of a user group.
   *
   * @param userGroupId the id of the user group
   *
   * @param role the permission role
   *
   * @param userGroupRole the user group role for the permission role
   */
  @Insert("INSERT INTO user_group_roles (user_group_id, role, user_group_role) VALUES (#{user_group_id}, #{role}, #{user_group_role})")
  void setUserGroupRoles(@Param("user_group_id") UserGroupId userGroupId,
                         @Param("role") Role role,
                         @Param("user_group_role") UserGroupRole userGroupRole);

  /**
   * Deletes all roles of a user group.
   *
   * @param groupId the id of the user group to delete the roles of
   */
  @Update("DELETE FROM user_group_roles WHERE user_group_id=#{groupId}")
  void deleteUserGroupRoles(UserGroupId groupId);

  /**
   * Gets the ids of all user groups where a specific permission role is set.
   *
   * @param role the role to check
   *
   * @return the ids of user groups with the given role
   */
  @Select("SELECT user_group_id FROM user_group_roles WHERE role=#{role}")
  @ResultType(UserGroupId.class)
  @Nonnull
  Set<UserGroupId> getUserGroupIdsWithPermissionRole(@Param("role") Role role);

  /**
   * Updates an existing user group.
   *
   * @param id the id of the user group to update
   *
   * @param name the (new) name for the user group
   *
   * @param tenantId the (new) tenant for the user group
   */
  @Update("UPDATE user_group SET name = #{name}, tenant_id = #{tenantId} WHERE id = #{id}")
  void updateUserGroup(@Param("id")UserGroupId id,
                       @Param("name") String name,
                       @Param("tenantId") TenantId tenantId);

  /**
   * Gets the all tenant users group of a tenant.
   *
   * @param tenantId the id of the tenant
   *
   * @return the id of the tenant users group
   */
  @Select("SELECT id FROM user_group WHERE tenant_id = #{tenantId} AND all_tenant_users='t' ")
  @CheckForNull
  @ResultType(UserGroupId.class)
  UserGroupId getTenantUserGroup(@Param("tenantId") TenantId tenantId);

  /**
   * Gets all tenant roles that are set user groups.
   *
   * @return all set tenant roles
   */
  @Select("Select role from user_group_roles where role LIKE 'TENANT,%'")
  @ResultType(Role.class)
  @Nonnull
  Set<Role> getAllTenantRoles();

  /**
   * Updates the tenant roles to not be explicity created anymore. The roles will be moved to the
   * corresponding tenant users group of the tenant.
   *
   * @param tenantRole the tenant role to migrate of any tenant
   *
   * @param allUsersGroupRole the tenant users group role of the corresponding tenant
   */
  @Update({"UPDATE user_group_roles ugr SET role = #{allUsersGroupRole} ",
           "WHERE role = #{tenantRole} ",
           "AND NOT EXISTS (SELECT 1 FROM user_group_roles ugr2 WHERE role = #{allUsersGroupRole} and ugr.user_group_id = ugr2.user_group_id )"})
  void migrateTenantRole(@Param("tenantRole") Role tenantRole,
                         @Param("allUsersGroupRole") Role allUsersGroupRole);

  /**
  * Deletes all rows for the given tenant role.
  *
  * @param tenantRole the tenant role to delete
  */
  @Delete("DELETE FROM user_group_roles WHERE role = #{tenantRole}")
  void deleteAllTenantRoles(@Param("tenantRole") Role tenantRole);
}
