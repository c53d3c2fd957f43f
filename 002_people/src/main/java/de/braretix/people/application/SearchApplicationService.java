/*
 * Declares the application-level operations for searching profiles and user groups, exporting
 * profiles as CSV, looking up a single profile, reading the search configuration, listing a
 * profile's groups and paging birthday listings. Every method takes an AuthorizationContext as its
 * first argument. The paged methods take an offset and a limit.
 */
package de.braretix.people.application;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.application.model.FacetFilterModel;
import de.braretix.people.application.model.ProfileCsvInputStream;
import de.braretix.people.application.model.ProfileSearchResult;
import de.braretix.people.application.model.SearchFilterModel;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.profile.model.BirthdayProfile;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.solr.model.SearchModel;
import de.braretix.people.business.usergroup.model.UserGroup;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchApplicationService {

	/**
	 * contextGroupId does not narrow the search; it only sets each result's membership flag.
	 */
	@Nonnull
	PagedResult<ProfileSearchResult> allProfiles(AuthorizationContext authCtx,
			String searchString, List<SearchFilterModel> searchFilterModel,
			@Nullable final FacetFilterModel facetFilterModel, @Nullable final UserGroupId contextGroupId,
			@Nullable UserGroupId groupId, int offset, int limit);

	/**
	 * Returns CSV data for the profiles matching the search string, filters and optional group.
	 * The locale is used to translate the header row's attribute names.
	 */
	@Nonnull
	ProfileCsvInputStream exportProfiles(AuthorizationContext authorizationContext, TenantId tenantId,
			String searchString, List<SearchFilterModel> searchFilterModel, @Nullable UserGroupId groupId, String locale);

	/**
	 * Runs one combined search over profiles and user groups and returns SearchModel rows paged by
	 * offset and limit.
	 */
	@Nonnull
	PagedResult<SearchModel> allProfilesAndUserGroups(AuthorizationContext authCtx, TenantId tenantId,
			String searchString, int offset, int limit);

	/**
	 * Name search paged like allProfilesAndUserGroups. The types set is handed unchanged to the
	 * search service together with the caller's search roles.
	 */
	@Nonnull
	PagedResult<SearchModel> searchInNames(AuthorizationContext authCtx, TenantId tenantId, String searchString,
			ImmutableSet<String> types, int offset, int limit);

	/**
	 * Never returns null: the implementation throws NotFoundException when the caller's search
	 * roles find no profile.
	 */
	@Nonnull
	Profile getProfile(AuthorizationContext authCtx, ProfileId profileId);

	/**
	 * Returns the attribute configuration used for searching, after a read check on the tenant.
	 */
	@Nonnull
	ImmutableList<ProfileAttributeConfig> getSearchConfiguration(AuthorizationContext authCtx, TenantId tenantId);

	@Nonnull
	Set<UserGroup> getProfileGroups(AuthorizationContext authCtx, ProfileId profileId);

	/**
	 * Rows are null for profiles without a complete birthday.
	 */
	@Nonnull
	PagedResult<BirthdayProfile> getBirthdayList(AuthorizationContext authCtx, LocalDate currentDate, int offset, int limit);
}
