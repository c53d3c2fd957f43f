/*
 * Value holder for a user group: its id, its name, and two flags, imported and all-tenant-users.
 * All four are fixed at construction and stored without checks.
 */
package de.braretix.people.application.model;

import de.braretix.people.domain.model.usergroup.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroup {

	private final UserGroupId _id;
	private final String _name;
	private final boolean _imported;
	/**
	 * Stored independently of _imported; nothing in this class relates the two flags.
	 */
	private final boolean _allTenantUsers;

	public UserGroup(final UserGroupId id, final String name, final boolean imported,
			final boolean allTenantUsers) {
		_id = id;
		_name = name;
		_imported = imported;
		_allTenantUsers = allTenantUsers;
	}

	@Nonnull
	public UserGroupId getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	public boolean isImported() {
		return _imported;
	}

	public boolean isAllTenantUsers() {
		return _allTenantUsers;
	}
}
