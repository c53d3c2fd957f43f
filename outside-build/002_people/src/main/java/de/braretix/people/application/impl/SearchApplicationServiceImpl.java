/*
 * Implements profile and user-group search. Request models are turned into validated search
 * filters, run through SearchService with the caller's search roles, and each hit is enriched into
 * a full Profile through ProfileService using the tenant's configured external links. Most public
 * methods first check access, on a user group when one is given and otherwise read access on the
 * tenant. getProfile relies on the search roles alone. Filter ids are resolved against the map of
 * searchable fields, and an unknown id fails with IllegalArgumentException before any search runs.
 * CSV export builds a translated header and column order from the search configuration. It then
 * hands ProfileCsvInputStream a function that fetches one page of profiles for a given offset.
 */
package de.braretix.people.application.impl;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.people.application.SearchApplicationService;
import de.braretix.people.application.model.FacetFilterModel;
import de.braretix.people.application.model.ProfileCsvInputStream;
import de.braretix.people.application.model.ProfileSearchResult;
import de.braretix.people.application.model.SearchFilterModel;
import de.braretix.people.application.utils.JustCsvUtils;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.business.externallink.ExternalLinkService;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.business.profile.ProfileAttributeTranslationService;
import de.braretix.people.business.profile.ProfileService;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.SearchService;
import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.business.search.model.SearchableField;
import de.braretix.people.business.search.model.StaticSearchableField;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.SearchModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SearchApplicationServiceImpl implements SearchApplicationService {

	/**
	 * Page size for each search made by the export's page function. The same value is also handed
	 * to ProfileCsvInputStream.
	 */
	private static final int EXPORT_PAGE_LIMIT = 200;

	private final SearchService _searchService;

	private final ProfileService _profileService;

	private final ProfileAttributeTranslationService _profileAttributeTranslationService;

	private final ExternalLinkService _externalLinkService;

	@Autowired
	public SearchApplicationServiceImpl(final SearchService searchService, final ProfileService profileService,
			final ExternalLinkService externalLinkService,
			final ProfileAttributeTranslationService profileAttributeTranslationService) {
		_searchService = searchService;
		_profileService = profileService;
		_externalLinkService = externalLinkService;
		_profileAttributeTranslationService = profileAttributeTranslationService;
	}

	@Override
	public PagedResult<ProfileSearchResult> allProfiles(final AuthorizationContext authCtx,
			@Nullable final TenantId tenantId, final String searchString,
			final List<SearchFilterModel> searchFilterModel, @Nullable final FacetFilterModel facetFilterModel,
			@Nullable final UserGroupId contextGroupId, @Nullable final UserGroupId groupId, final int offset,
			final int limit) {

		// A group id takes precedence: when one is present, only READ on the group is checked, and
		// tenantId may then be null.
		if (groupId != null) {
			authCtx.check(StaticAction.READ, groupId);
		} else {
			if (tenantId == null) {
				throw new IllegalArgumentException("UserGroupId or TenantId required.");
			}
			authCtx.check(Role.read(tenantId.asString()));
		}

		// Maps.uniqueIndex keys the fields by id and throws IllegalArgumentException if two
		// searchable fields share an id.
		final ImmutableMap<String, SearchableField> searchableFields = Maps.uniqueIndex(
				_searchService.getSearchableFields(), SearchableField::getId);
		// Each filter id must name a searchable field, and its values pass through unchanged. An
		// empty list yields no filters.
		final ImmutableList<SearchFilter> searchFilter = searchFilterModel.stream()
				.map(filter -> new SearchFilter(getValidSearchableField(searchableFields, filter.getId()),
						filter.getValues()))
				.collect(toImmutableList());
		final FacetFilter facetFilter = getValidFacetContains(facetFilterModel, searchableFields);

		// With a group id and no tenant, tenantId is null here and is passed as null to both the
		// link service and the search service.
		final ImmutableList<ExternalLinkConfig> configuredLinks = _externalLinkService.getConfiguredLinks(tenantId);

		// Each hit becomes a Profile carrying the tenant's links and is paired with a flag that
		// tells whether its user-group ids contain contextGroupId.
		return PagedResults.map(
				_searchService.allProfiles(tenantId, searchString, searchFilter, authCtx.searchRoles(), facetFilter,
						groupId, offset, limit),
				p -> new ProfileSearchResult(_profileService.getProfile(p, configuredLinks),
						p.getUserGroupIds().contains(contextGroupId)));
	}

	@Override
	public ProfileCsvInputStream exportProfiles(final AuthorizationContext authCtx, final TenantId tenantId,
			final String searchString, final List<SearchFilterModel> searchFilterModel,
			@Nullable final UserGroupId groupId, final String locale) {
		// Export needs the PEOPLE export role on the tenant rather than plain read access. Unlike
		// in allProfiles, tenantId is required here.
		authCtx.check(Role.exportApp(CoreApp.PEOPLE, tenantId.getId()));
		final ImmutableList<ProfileAttributeConfig> profileAttributeConfigs = getAttributeConfigList();
		final String translatedHeaderRow = getTranslatedHeaderRow(locale, profileAttributeConfigs);

		final ImmutableMap<String, SearchableField> searchableFields = Maps.uniqueIndex(
				_searchService.getSearchableFields(), SearchableField::getId);
		// Uses the same id validation as allProfiles, so an unknown id fails at once rather than
		// while the stream is read.
		final ImmutableList<SearchFilter> searchFilter = searchFilterModel.stream()
				.map(filter -> new SearchFilter(getValidSearchableField(searchableFields, filter.getId()),
						filter.getValues()))
				.collect(toImmutableList());

		// Links are read once here and reused for every page the stream fetches.
		final ImmutableList<ExternalLinkConfig> configuredLinks = _externalLinkService.getConfiguredLinks(tenantId);

		// The lambda runs one search of EXPORT_PAGE_LIMIT hits from the given offset, with a null
		// facet filter, and only when the stream invokes it.
		return new ProfileCsvInputStream(translatedHeaderRow,
				offset -> PagedResults.map(
						_searchService.allProfiles(tenantId, searchString, searchFilter, authCtx.searchRoles(), null,
								groupId, offset, EXPORT_PAGE_LIMIT),
						p -> _profileService.getProfile(p, configuredLinks)),
				profileAttributeConfigs, EXPORT_PAGE_LIMIT);
	}

	@Nonnull
	private String getTranslatedHeaderRow(final String locale,
			final ImmutableList<ProfileAttributeConfig> profileAttributeConfigs) {
		// An attribute without a translation for the locale keeps its configured name as its
		// header cell.
		final ImmutableMap<String, String> translatedAttributes = _profileAttributeTranslationService
				.getTranslatedAttributes(locale);

		final List<String> result = new ArrayList<>();
		// Cells are CSV-escaped and then joined with semicolons in attribute order, so three
		// attributes give two separators.
		profileAttributeConfigs.stream().map(ProfileAttributeConfig::getName)
				.map(attributeName -> translatedAttributes.getOrDefault(attributeName, attributeName))
				.map(JustCsvUtils::csvEscape).forEach(result::add);

		return String.join(";", result);
	}

	@Nonnull
	private ImmutableList<ProfileAttributeConfig> getAttributeConfigList() {
		// Keeps the four name fields plus every attribute visible on the badge, in
		// search-configuration order.
		final List<ProfileAttributeConfig> attributeConfigList = _searchService.getSearchConfiguration().stream()
				.filter(attributeConfig -> {
					final String name = attributeConfig.getName();
					return name.equals(StaticSearchableField.FIRSTNAME.getAttributeName())
							|| name.equals(StaticSearchableField.LASTNAME.getAttributeName())
							|| name.equals(StaticSearchableField.TITLE.getAttributeName())
							|| name.equals(StaticSearchableField.ADDITIONAL_TITLE.getAttributeName())
							|| attributeConfig.isVisibleOnBadge();
				}).collect(Collectors.toList());

		// Each move puts its attribute at index 0, so the last call ends up first. The final order
		// is title, first name, last name, additional title, then the rest in their original
		// order. Absent attributes are skipped.
		moveAttributeToFirstPosition(attributeConfigList, StaticSearchableField.ADDITIONAL_TITLE.getAttributeName());
		moveAttributeToFirstPosition(attributeConfigList, StaticSearchableField.LASTNAME.getAttributeName());
		moveAttributeToFirstPosition(attributeConfigList, StaticSearchableField.FIRSTNAME.getAttributeName());
		moveAttributeToFirstPosition(attributeConfigList, StaticSearchableField.TITLE.getAttributeName());

		return ImmutableList.copyOf(attributeConfigList);
	}

	private void moveAttributeToFirstPosition(final List<ProfileAttributeConfig> configList, final String attributeName) {
		// Only the first config with a matching name is moved. The list is changed in place, so it
		// must be mutable.
		configList.stream().filter(config -> config.getName().equals(attributeName)).findFirst().ifPresent(config -> {
			configList.remove(config);
			configList.add(0, config);
		});
	}

	@CheckForNull
	private FacetFilter getValidFacetContains(@Nullable final FacetFilterModel facetFilter,
			final ImmutableMap<String, SearchableField> searchableFields) {
		if (facetFilter == null) {
			return null;
		}

		final SearchableField facetFilterField = getValidSearchableField(searchableFields,
				facetFilter.getSearchFieldId());
		// The field needs a configuration that is both facetable and supports search in facets. A
		// missing configuration fails the same way as a non-facetable one.
		if (!_searchService.getSearchConfiguration(facetFilterField)
				.filter(ProfileAttributeConfig::isFacetable)
				.filter(ProfileAttributeConfig::isSearchInFacetsSupported)
				.isPresent()) {
			throw new IllegalArgumentException("Invalid facet filter id " + facetFilter.getSearchFieldId());
		}
		return new FacetFilter(facetFilterField, facetFilter.getValue());
	}

	@Nonnull
	private SearchableField getValidSearchableField(final ImmutableMap<String, SearchableField> searchableFields,
			final String searchFieldId) {
		// A missing key returns null from the map, which becomes an IllegalArgumentException
		// naming the bad id.
		return Optional.ofNullable(searchableFields.get(searchFieldId)).orElseThrow(
				() -> new IllegalArgumentException("Invalid search field id: " + searchFieldId));
	}

	@Override
	public PagedResult<SearchModel> allProfilesAndUserGroups(final AuthorizationContext authCtx,
			final TenantId tenantId, final String searchString, final int offset, final int limit) {
		// Only tenant read access is checked here. Any further narrowing is left to SearchService,
		// which receives the caller's search roles.
		authCtx.check(Role.read(tenantId.asString()));
		final ImmutableSet<Role> searchRoles = authCtx.searchRoles();
		return _searchService.allProfilesAndUserGroups(tenantId, searchString, searchRoles, offset, limit);
	}

	@Override
	public PagedResult<SearchModel> searchInNames(final AuthorizationContext authCtx, final TenantId tenantId,
			final String searchString, ImmutableSet<String> types, final int offset, final int limit) {
		authCtx.check(Role.read(tenantId.asString()));
		final ImmutableSet<Role> searchRoles = authCtx.searchRoles();
		return _searchService.searchInNames(tenantId, searchString, searchRoles, types, offset, limit);
	}

	@Override
	public Profile getProfile(final AuthorizationContext authCtx, final ProfileId profileId) {
		// No explicit permission check is made: the lookup takes the caller's search roles, and a
		// null result becomes NotFoundException.
		final ProfileSearchReadModel profile = _searchService.findProfile(profileId, authCtx.searchRoles());

		if (profile == null) {
			throw new NotFoundException("Profile not found", profileId.asString());
		}

		return _profileService.getProfile(profile);
	}

	@Override
	public ImmutableList<ProfileAttributeConfig> getSearchConfiguration(final AuthorizationContext authCtx,
			final TenantId tenantId) {
		// Returns the whole search configuration, unlike the export, which keeps only the name and
		// badge attributes.
		authCtx.check(Role.read(tenantId.asString()));
		return _searchService.getSearchConfiguration();
	}

}
