/*
 * Fixed set of actions on an item; itemRole combines the constant's name with the item id's string
 * form into an item-scoped permission Role.
 */
package de.braretix.people.authorization.models;

import de.braretix.people.model.AbstractId;
import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum StaticAction {
  
  READ, USE, WRITE, MANAGE, DELETE;
  
  @Nonnull
  public String getName() {
    return name();
  }
  
  @Nonnull
  public Role itemRole(final AbstractId<?> itemId) {
    return Role.itemRole(getName(), itemId.asString());
  }
  
}
