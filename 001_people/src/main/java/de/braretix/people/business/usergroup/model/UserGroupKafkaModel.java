/*
 * Carries a user group read from an incoming message after Jackson deserializes it: name and
 * tenant id are required properties, the import method is optional, and unknown properties are
 * ignored. Getters expose the values, and toString lists all three for logging.
 */
package de.braretix.people.business.usergroup.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import de.braretix.people.business.misc.ImportMethod;
import de.braretix.people.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A POJO Class for incoming Kafka Messages with user group publish
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGroupKafkaModel {

  private final String _name;

  private final TenantId _tenantId;

  private final ImportMethod _importMethod;

  /**
   * Creates message importer model
   *
   * @param name the group name
   * @param tenantId the tenant id
   * @param importMethod the import method
   */
  @JsonCreator
  public UserGroupKafkaModel(
      @JsonProperty(value = "name", required = true) final String name,
      @JsonProperty(value = "tenantId", required = true) final TenantId tenantId,
      @Nullable @JsonProperty(value = "importMethod") final ImportMethod importMethod) {

    _name = name;
    _tenantId = tenantId;
    // A missing or null importMethod becomes UNKNOWN, so getImportMethod never returns null; for
    // example, a payload with only name and tenantId yields UNKNOWN.
    _importMethod = importMethod == null ? ImportMethod.UNKNOWN : importMethod;

  }

  @Override
  public String toString() {
    // Reads through the getters, so the printed import method is the defaulted value, never null.
    return MoreObjects.toStringHelper(this)
        .add("name", getName())
        .add("tenantId", getTenantId())
        .add("importMethod", getImportMethod())
        .toString();
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Nonnull
  public ImportMethod getImportMethod() {
    return _importMethod;
  }
}
