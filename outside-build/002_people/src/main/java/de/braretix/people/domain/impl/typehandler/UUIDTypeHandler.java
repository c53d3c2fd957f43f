/*
 * Type handler for UUID-backed ids, declared for TenantId, UserGroupId and ExternalLinkId. Each
 * instance is bound to the one id class given to its constructor. MyBatis can supply that class
 * when it registers the handler. AbstractId::getId extracts the UUID for the column.
 */
package de.braretix.people.domain.impl.typehandler;

import de.braretix.people.domain.model.AbstractId;
import de.braretix.people.domain.model.AbstractUUIDBasedId;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.toolbox.mybatis.type.UUIDBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@ParametersAreNonnullByDefault
@MappedTypes({TenantId.class, UserGroupId.class, ExternalLinkId.class})
public class UUIDTypeHandler<ID extends AbstractUUIDBasedId>
    extends UUIDBasedTypeHandler<ID> {

  public UUIDTypeHandler(final Class<ID> clz) {
    super(clz, AbstractId::getId);
  }
}
