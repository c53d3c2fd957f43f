/*
 * Serves as the application layer for people search: each public method first checks the caller's
 * AuthorizationContext, then turns client filter models into validated search types and hands the
 * query to SearchService. Profile rows coming back are enriched through ProfileService, with the
 * tenant's configured external links or the caller's birthday reminders. CSV export reuses the
 * same filter validation, builds a translated header from a fixed-then-configured column list and
 * gives ProfileCsvInputStream a page-fetching function. Filter and facet ids that don't match a
 * searchable field are rejected with IllegalArgumentException before any search runs.
 */
package de.braretix.people.application.impl;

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
import de.braretix.people.business.profile.model.BirthdayProfile;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.SearchService;
import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchField;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel;
import de.braretix.people.business.search.solr.model.SearchModel;
import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.business.usergroup.model.UserGroup;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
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
     * Page size used by every export fetch and also handed to ProfileCsvInputStream, so the stream
     * and the fetch function agree on how many rows a page holds.
     */
    private static final int EXPORT_PAGE_LIMIT = 200;

    private final SearchService _searchService;

    private final ProfileService _profileService;

    private final ProfileAttributeTranslationService _profileAttributeTranslationService;

    private final ExternalLinkService _externalLinkService;

    private final UserGroupService _userGroupService;

    @Autowired
    public SearchApplicationServiceImpl(
            final SearchService searchService,
            final ProfileService profileService,
            final ExternalLinkService externalLinkService,
            final ProfileAttributeTranslationService profileAttributeTranslationService,
            final UserGroupService userGroupService) {
        _searchService = searchService;
        _userGroupService = userGroupService;
        _profileService = profileService;
        _externalLinkService = externalLinkService;
        _profileAttributeTranslationService = profileAttributeTranslationService;
    }

    @Override
    public PagedResult<ProfileSearchResult> allProfiles(
            final AuthorizationContext authCtx,
            final String searchString,
            final List<SearchFilterModel> searchFilterModel,
            @Nullable final FacetFilterModel facetFilterModel,
            @Nullable final UserGroupId contextGroupId,
            @Nullable final UserGroupId groupId,
            final int offset,
            final int limit) {
        // A group-scoped search needs READ on that group; without a group the caller must hold the
        // tenant-wide read role of their own tenant.
        if (groupId != null) {
            authCtx.check(StaticAction.READ, groupId);
        } else {
            authCtx.check(Role.read(authCtx.getTenantId().asString()));
        }
        // Guava's uniqueIndex throws IllegalArgumentException if two searchable fields share an
        // id, so the lookup map is always one field per id.
        final ImmutableMap<String, SearchField> searchableFields =
                Maps.uniqueIndex(_searchService.getSearchableFields(), SearchField::getId);
        // Every client filter id must resolve to a searchable field; one unknown id fails the
        // whole request rather than being skipped.
        final ImmutableList<SearchFilter> searchFilter = searchFilterModel.stream()
                .map(filter -> new SearchFilter(getValidSearchableField(searchableFields, filter.getId()), filter.getValues()))
                .collect(ImmutableList.toImmutableList());
        final FacetFilter facetFilter = getValidFacetContains(facetFilterModel, searchableFields);

        final List<ExternalLinkConfig> configuredLinks = _externalLinkService.getConfiguredLinks(authCtx.getTenantId());
        // Each search hit is turned into a full profile with the tenant's link configuration, and
        // flagged by whether its group ids contain contextGroupId.
        return PagedResults.map(
                _searchService.allProfiles(
                        authCtx.getTenantId(), searchString, searchFilter, authCtx.searchRoles(), facetFilter, groupId, offset, limit),
                p ->
                        new ProfileSearchResult(
                                _profileService.getProfile(p, configuredLinks), p.getUserGroupIds().contains(contextGroupId)));
    }

    @Override
    public ProfileCsvInputStream exportProfiles(
            final AuthorizationContext authCtx,
            final TenantId tenantId,
            final String searchString,
            final List<SearchFilterModel> searchFilterModel,
            @Nullable final UserGroupId groupId,
            final String locale) {
        // The export role is checked against the tenantId argument, and that same tenant is used
        // for the links and for every page query.
        authCtx.check(Role.exportApp(CoreApp.PEOPLE, tenantId.getId()));
        // The header and the CSV rows are both driven by this one column list, so header cells and
        // row cells line up in the same order.
        final ImmutableList<ProfileAttributeConfig> profileAttributeConfigs = getAttributeConfigList();
        final String translatedHeaderRow = getTranslatedHeaderRow(locale, profileAttributeConfigs);
        final ImmutableMap<String, SearchField> searchableFields =
                Maps.uniqueIndex(_searchService.getSearchableFields(), SearchField::getId);
        final ImmutableList<SearchFilter> searchFilter = searchFilterModel.stream()
                .map(filter -> new SearchFilter(getValidSearchableField(searchableFields, filter.getId()), filter.getValues()))
                .collect(ImmutableList.toImmutableList());

        final List<ExternalLinkConfig> configuredLinks = _externalLinkService.getConfiguredLinks(tenantId);
        // Only the header is built here; rows come from the function, which for a given offset
        // searches with no facet filter and EXPORT_PAGE_LIMIT rows, e.g. offset 400 asks for rows
        // 400 to 599.
        return new ProfileCsvInputStream(
                translatedHeaderRow,
                offset ->
                        PagedResults.map(
                                _searchService.allProfiles(
                                        tenantId, searchString, searchFilter, authCtx.searchRoles(), null, groupId, offset, EXPORT_PAGE_LIMIT),
                                p -> _profileService.getProfile(p, configuredLinks)),
                profileAttributeConfigs,
                EXPORT_PAGE_LIMIT);
    }

    @Nonnull
    private String getTranslatedHeaderRow(
            final String locale, final ImmutableList<ProfileAttributeConfig> profileAttributeConfigs) {
        // Maps attribute names to labels for the locale; a name with no entry is written as-is, so
        // a missing translation still yields a header cell.
        final ImmutableMap<String, String> translatedAttributes =
                _profileAttributeTranslationService.getTranslatedAttributes(locale);
        final List<String> result = new ArrayList<>();
        profileAttributeConfigs.stream()
                .map(ProfileAttributeConfig::getName)
                .map(attributeName -> translatedAttributes.getOrDefault(attributeName, attributeName))
                .map(JustCsvUtils::csvEscape)
                .forEach(result::add);
        // Cells are CSV-escaped one by one before joining, so a separator inside a label stays
        // inside its cell.
        return String.join(JustCsvUtils.CSV_FIELD_SEPARATOR, result);
    }

    @Nonnull
    private ImmutableList<ProfileAttributeConfig> getAttributeConfigList() {
        // The five fixed columns always come first, in this order, ahead of any configured
        // attribute.
        final ArrayList<ProfileAttributeConfig> configList = new ArrayList<>();
        configList.add(ProfileAttributeConfig.TITLE);
        configList.add(ProfileAttributeConfig.FIRST_NAME);
        configList.add(ProfileAttributeConfig.LAST_NAME);
        configList.add(ProfileAttributeConfig.ADDITIONAL_TITLE);
        configList.add(ProfileAttributeConfig.ACTIVE);
        // A configured attribute is added only if it is shown on the badge and its name differs
        // from all five fixed columns; the stream finishes collecting before addAll runs, so names
        // are compared only against the fixed entries, not against each other.
        configList.addAll(
                _searchService.getSearchConfiguration().stream()
                        .filter(
                                attributeConfig ->
                                        attributeConfig.isVisibleOnBadge()
                                                && configList.stream()
                                                        .noneMatch(config -> config.getName().equals(attributeConfig.getName())))
                        .collect(Collectors.toList()));
        return ImmutableList.copyOf(configList);
    }

    @CheckForNull
    private FacetFilter getValidFacetContains(
            @Nullable final FacetFilterModel facetFilter, final ImmutableMap<String, SearchField> searchableFields) {
        // No facet model means no facet restriction, and the null is passed straight on to the
        // search.
        if (facetFilter == null) {
            return null;
        }
        final SearchField facetFilterField = getValidSearchableField(searchableFields, facetFilter.getSearchFieldId());
        // The facet field must exist and have a configuration that is both facetable and supports
        // search in facets; an absent configuration fails the same way.
        if (!_searchService
                .getSearchConfiguration(facetFilterField)
                .filter(ProfileAttributeConfig::isFacetable)
                .filter(ProfileAttributeConfig::isSearchInFacetsSupported)
                .isPresent()) {
            throw new IllegalArgumentException("Invalid facet filter id " + facetFilter.getSearchFieldId());
        }
        return new FacetFilter(facetFilterField, facetFilter.getValue());
    }

    @Nonnull
    private SearchField getValidSearchableField(final ImmutableMap<String, SearchField> searchFields, final String searchFieldId) {
        // Turns a missing map entry into IllegalArgumentException carrying the unknown id, so
        // callers never receive a null field.
        return Optional.ofNullable(searchFields.get(searchFieldId))
                .orElseThrow(() -> new IllegalArgumentException("Invalid search field id: " + searchFieldId));
    }

    @Override
    public PagedResult<SearchModel> allProfilesAndUserGroups(
            final AuthorizationContext authCtx, final TenantId tenantId, final String searchString, final int offset, final int limit) {
        // Requires the read role of the given tenant; the caller's search roles are then passed
        // down with the query.
        authCtx.check(Role.read(tenantId.asString()));
        final ImmutableSet<Role> searchRoles = authCtx.searchRoles();
        return _searchService.allProfilesAndUserGroups(tenantId, searchString, searchRoles, offset, limit);
    }

    @Override
    public PagedResult<SearchModel> searchInNames(
            final AuthorizationContext authCtx,
            final TenantId tenantId,
            final String searchString,
            final ImmutableSet<String> types,
            final int offset,
            final int limit) {
        authCtx.check(Role.read(tenantId.asString()));
        final ImmutableSet<Role> searchRoles = authCtx.searchRoles();
        return _searchService.searchInNames(tenantId, searchString, searchRoles, types, offset, limit);
    }

    @Override
    public Profile getProfile(final AuthorizationContext authCtx, final ProfileId profileId) {
        // No role check is made here; the lookup is given the caller's search roles, and a null
        // result becomes NotFoundException with the requested id.
        final ProfileSearchReadModel profile = _searchService.findProfile(profileId, authCtx.searchRoles());
        if (profile == null) {
            throw new NotFoundException("Profile not found", profileId.asString());
        }
        return _profileService.getProfile(profile);
    }

    @Override
    public ImmutableList<ProfileAttributeConfig> getSearchConfiguration(
            final AuthorizationContext authCtx, final TenantId tenantId) {
        authCtx.check(Role.read(tenantId.asString()));
        // Copied into an ImmutableList so the caller receives an unmodifiable list.
        return ImmutableList.copyOf(_searchService.getSearchConfiguration());
    }

    @Override
    public Set<UserGroup> getProfileGroups(final AuthorizationContext authCtx, final ProfileId profileId) {
        authCtx.check(Role.read(profileId.asString()));
        // A profile with no entry in the returned map gets an empty id list, which yields an empty
        // group set.
        final List<UserGroupId> groupIds = _userGroupService.getUserGroupsForProfiles(Set.of(profileId)).getOrDefault(profileId, List.of());
        return ImmutableSet.copyOf(_userGroupService.getUserGroups(ImmutableSet.copyOf(groupIds)).values());
    }

    @Override
    public PagedResult<BirthdayProfile> getBirthdayList(
            final AuthorizationContext authCtx, final LocalDate currentDate, final int offset, final int limit) {
        authCtx.check(Role.read(authCtx.getTenantId().asString()));
        // Reminders are looked up only for the ids on this page, so one page costs one reminder
        // query.
        final PagedResult<ProfileSearchReadModel> profiles =
                _searchService.birthdayList(authCtx.getTenantId(), currentDate, authCtx.searchRoles(), offset, limit);
        // Marks the profiles the caller has a birthday reminder for.
        final Set<ProfileId> reminders = _profileService.getBirthdayReminderProfiles(authCtx.getProfileId(),
                profiles.getRows().stream().map(ProfileSearchReadModel::getId).collect(ImmutableSet.toImmutableSet()));
        // Paging data is kept; each row is converted with the reminder set to mark the caller's
        // reminders.
        return profiles.map(p -> BirthdayProfile.Companion.toBirthdayProfile(p, reminders));
    }
}
