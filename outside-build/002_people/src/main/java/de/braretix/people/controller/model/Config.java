/*
 * Immutable holder for the current user's profile id, four boolean flags (creating user groups,
 * external links configured, managing the tenant, exporting users), and an external search URL
 * with its profile field id. Every value is set once in the constructor and read back unchanged
 * through getters, with no checks and no derived state.
 */
package de.braretix.people.controller.model;

import de.braretix.people.domain.model.profile.ProfileId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Config {
    private final ProfileId _currentUser;
    private final boolean _mayCreateUserGroups;
    private final String _externalSearchUrl;
    private final String _externalSearchProfileFieldId;
    /**
     * Stored on its own; nothing here derives it from the two external search strings.
     */
    private final boolean _externalLinksConfigured;
    private final boolean _mayManageTenant;
    private final boolean _mayExportUsers;

    /**
     * Four booleans share one signature, so swapping two of them, such as mayManageTenant and
     * mayExportUsers, still compiles; keep argument order in step with this declaration.
     */
    public Config(final ProfileId currentUser, final boolean mayCreateUserGroups, final String externalSearchUrl, final String externalSearchProfileFieldId, final boolean externalLinksConfigured, final boolean mayManageTenant, final boolean mayExportUsers) {
        _currentUser = currentUser;
        _mayCreateUserGroups = mayCreateUserGroups;
        _externalSearchUrl = externalSearchUrl;
        _externalSearchProfileFieldId = externalSearchProfileFieldId;
        _externalLinksConfigured = externalLinksConfigured;
        _mayManageTenant = mayManageTenant;
        _mayExportUsers = mayExportUsers;
    }

    @Nonnull
    public ProfileId getCurrentUser() {
        return _currentUser;
    }

    public boolean isMayCreateUserGroups() {
        return _mayCreateUserGroups;
    }

    @Nonnull
    public String getExternalSearchProfileFieldId() {
        return _externalSearchProfileFieldId;
    }

    @Nonnull
    public String getExternalSearchUrl() {
        return _externalSearchUrl;
    }

    public boolean isExternalLinksConfigured() {
        return _externalLinksConfigured;
    }

    public boolean isMayManageTenant() { return _mayManageTenant; }

    public boolean isMayExportUsers() {
        return _mayExportUsers;
    }
}
