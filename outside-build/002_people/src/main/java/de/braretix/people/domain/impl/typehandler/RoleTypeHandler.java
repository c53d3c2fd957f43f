/*
 * Converts permission Role values to and from a string column: the base handler builds roles with
 * Role::create and writes them with Role::asString.
 */
package de.braretix.people.domain.impl.typehandler;

import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@ParametersAreNonnullByDefault
@MappedTypes(Role.class)
public class RoleTypeHandler extends StringBasedTypeHandler<Role> {

  public RoleTypeHandler() {
    super(Role::create, Role::asString);
  }
}
