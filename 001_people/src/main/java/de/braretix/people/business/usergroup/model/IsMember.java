/*
 * Empty JSON-bound marker type: Jackson builds it through the no-argument creator, ignores any
 * incoming properties, and toString prints only the class name with empty braces.
 */
package de.braretix.people.business.usergroup.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class IsMember {
  
  @JsonCreator
  public IsMember() {
  // Nothing to do
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).toString();
  }

}
