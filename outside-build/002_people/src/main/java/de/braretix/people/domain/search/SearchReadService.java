/*
 * Declares the read-side queries for searching profiles and user groups. Every query except
 * getProfiles takes the caller's role set, and the paged ones take a start offset and an amount.
 * The results come back as a PagedResult of the matching read model.
 */
package de.braretix.people.domain.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.SearchModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupSearchModel;
import de.braretix.permission.client.model.Role;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Every query takes the role set, so results can differ between callers for the same filter.
 */
@ParametersAreNonnullByDefault
public interface SearchReadService {

    /**
     * Only the tenant, the facet and the user group may be null. The filter string and the filter
     * list must not be null, by the interface-wide default.
     */
    @Nonnull
    PagedResult<ProfileSearchReadModel> allProfiles(@Nullable TenantId tenantId, String filter, ImmutableList<SearchFilter> filters,
                                                    ImmutableSet<Role> roles, @Nullable FacetFilter facet, @Nullable UserGroupId userGroupId, int start, int amount);

    /**
     * Profiles and user groups come back together as SearchModel in one page. As in allProfiles,
     * the tenant may be null here.
     */
    @Nonnull
    PagedResult<SearchModel> allProfilesAndUserGroups(@Nullable TenantId tenantId, String filter, ImmutableSet<Role> roles, int start, int amount);

    /**
     * Here the tenant id must not be null, unlike in the two profile queries above.
     */
    @Nonnull
    PagedResult<UserGroupSearchModel> allUserGroups(TenantId tenantId, String filter, ImmutableSet<Role> roles, int start, int amount);

    /**
     * Returns null when no profile is found for the given id and roles.
     */
    @CheckForNull
    ProfileSearchReadModel findProfile(ProfileId profileId, ImmutableSet<Role> roles);

    /**
     * Takes no roles, unlike the other queries.
     */
    @Nonnull
    PagedResult<ProfileSearchReadModel> getProfiles(ImmutableSet<ProfileId> profileIds);

    /**
     * Takes a set of names as well as the filter string. None of its parameters may be null.
     */
    @Nonnull
    PagedResult<SearchModel> searchInNames(TenantId tenantId, String filter, ImmutableSet<Role> roles, final ImmutableSet<String> names, int start, int amount);
}
