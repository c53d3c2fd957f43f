/*
 * Type handler that lets MyBatis read and write long-backed ids, declared for ProfileId. The base
 * handler gets the concrete id class and AbstractId::getId to extract the stored value.
 */
package de.braretix.people.domain.impl.typehandler;

import de.braretix.people.domain.model.AbstractId;
import de.braretix.people.domain.model.LongId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.toolbox.mybatis.type.LongBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@ParametersAreNonnullByDefault
@MappedTypes(ProfileId.class)
public class LongIdTypeHandler<ID extends LongId> extends LongBasedTypeHandler<ID> {

  public LongIdTypeHandler(final Class<ID> clz) {
    super(clz, AbstractId::getId);
  }
}
