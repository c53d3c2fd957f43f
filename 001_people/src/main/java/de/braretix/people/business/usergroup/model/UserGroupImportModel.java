/*
 * Holds the four values an import step needs for one user group: its id, name, owning tenant and
 * import method. Besides the plain constructor, a factory builds a placeholder for a group that
 * has not been imported yet, pairing the given id with a fixed sentinel name, a sentinel tenant
 * and the UNKNOWN method.
 */
package de.braretix.people.business.usergroup.model;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.people.business.misc.ImportMethod;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A data struct for the importing processes
 */
@ParametersAreNonnullByDefault
public class UserGroupImportModel {

  public static final String NOT_YET_IMPORTED = "notYetImported";

  @VisibleForTesting
  public static final TenantId NOT_YET_IMPORTED_TENANT_ID = TenantId.random();

  private final UserGroupId _userGroupId;

  private final String _name;

  private final TenantId _tenantId;

  private final ImportMethod _importMethod;

  /**
   * Creates user group import model
   *
   * @param userGroupId the user group id
   * @param name the name
   * @param tenantId the tenant id
   * @param importMethod the import method
   */
  public UserGroupImportModel(final UserGroupId userGroupId, final String name,
      final TenantId tenantId, final ImportMethod importMethod) {
    // Values are stored without checks; non-null arguments are expected only through the
    // package-wide annotation.
    _userGroupId = userGroupId;
    _name = name;
    _tenantId = tenantId;
    _importMethod = importMethod;

  }

  @Nonnull
  public static UserGroupImportModel createNotYetImported(final UserGroupId userGroupId) {
    return new UserGroupImportModel(
        userGroupId,
        NOT_YET_IMPORTED,
        NOT_YET_IMPORTED_TENANT_ID,
        ImportMethod.UNKNOWN);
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
  public UserGroupId getUserGroupId() {
    return _userGroupId;
  }

  @Nonnull
  public ImportMethod getImportMethod() {
    return _importMethod;
  }
}
