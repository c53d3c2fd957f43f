/*
 * Keeps a Solr core of people profiles and user groups in sync and queries it for listings, name
 * search, facets and birthdays. Writes turn index models into Solr input documents, distinguished
 * by a type field, and deletes go by canonical id or by type; none of them commit. Reads build a
 * SolrQuery through shared helpers that add the type, tenant and role-visibility filters, then map
 * result documents back into read models and wrap them in PagedResult. Profile attribute
 * configuration is read from ProfileAttributeConfigService when indexing dynamic fields and when
 * choosing facet fields and their limits.
 */
package de.braretix.people.business.search.solr;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.braretix.people.business.profile.ProfileAttributeConfigService;
import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchField;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.business.search.model.SearchId;
import de.braretix.people.business.search.solr.model.ProfileSearchIndexModel;
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel;
import de.braretix.people.business.search.solr.model.SearchIndexModel;
import de.braretix.people.business.search.solr.model.SearchModel;
import de.braretix.people.business.search.solr.model.UserGroupSearchIndexModel;
import de.braretix.people.business.search.solr.model.UserGroupSearchModel;
import de.braretix.people.model.AbstractId;
import de.braretix.people.model.DynamicProfileFields;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.StaticProfileFields;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;
import de.braretix.permission.client.model.Role;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that holds no state besides the Solr client and the attribute config service,
 * so one instance can serve concurrent calls as far as those two allow.
 */
@ParametersAreNonnullByDefault
@Repository
public class SolrIntegration {


    public SolrIntegration(final SolrClient solrClient, final ProfileAttributeConfigService profileAttributeConfigService) {
        _solrClient = solrClient;
        _profileAttributeConfigService = profileAttributeConfigService;
    }

    /**
     * Writes profiles and groups. Like delete, it does not commit: the people core's autoSoftCommit
     * makes the changes visible.
     */
    public void index(final List<SearchIndexModel> models) {
        // Splits the mixed list by runtime class into profiles and groups, each sent in its own
        // add request; a model of neither class is silently skipped.
        createOrUpdateProfiles(models.stream().filter(ProfileSearchIndexModel.class::isInstance)
                .map(ProfileSearchIndexModel.class::cast).collect(Collectors.toList()));
        createOrUpdateUserGroups(models.stream().filter(UserGroupSearchIndexModel.class::isInstance)
                .map(UserGroupSearchIndexModel.class::cast).collect(Collectors.toList()));
    }

    /**
     * Builds one Solr document per profile and sends the whole batch in a single add call; a
     * document with an existing id replaces the stored one.
     */
    private void createOrUpdateProfiles(final List<ProfileSearchIndexModel> profiles) {
        if (profiles.isEmpty()) {
            return;
        }

        // The attribute configuration is copied once per batch, so every profile in the call is
        // indexed against the same snapshot even if the config changes meanwhile.
        final var dynamicAttributeIndexer = new ProfileDynamicAttributeIndexer(ImmutableMap.copyOf(_profileAttributeConfigService.getConfiguration()));

        final List<SolrInputDocument> documents = profiles.stream().map(profile -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.addField("id", profile.getId().toString());
            solrInputDocument.addField("firstName", profile.getFirstName());
            solrInputDocument.addField("lastName", profile.getLastName());
            solrInputDocument.addField("title", profile.getTitle());
            solrInputDocument.addField("additionalTitle", profile.getAdditionalTitle());
            solrInputDocument.addField("profileHash", profile.getProfileHash());
            solrInputDocument.addField("imageUrl", profile.getImageUrl());
            solrInputDocument.addField("birthDay", profile.getBirthDay());
            solrInputDocument.addField("birthMonth", profile.getBirthMonth());
            solrInputDocument.addField("blocked", profile.getBlocked());
            solrInputDocument.addField("active", profile.getActive());
            // Group ids are stored as strings because the filter in allProfiles and
            // facetsForUserGroup matches userGroupIds against the id's string form.
            solrInputDocument.addField("userGroupIds", profile.getUserGroupIds().stream()
                .map(AbstractId::toString).collect(Collectors.toList()));
            solrInputDocument.addField("type", TYPE_PROFILE);
            // Sort key is last name then first name, e.g. "Meyer Anna"; createSolrQuery and
            // birthdayList sort on it as a tiebreaker or main order.
            solrInputDocument.addField("name_sort", profile.getLastName() + " " + profile.getFirstName());
            // A profile without tenant gets an empty tenantIds list, so addTenantIdFilter will
            // never match it when a tenant is given.
            solrInputDocument.addField("tenantIds", Stream.ofNullable(profile.getTenantId())
                .map(AbstractId::asString).collect(Collectors.toList()));
            solrInputDocument.addField("visible_for_roles", profile.getVisibleForRoles());

            // Dynamic attributes are added under the field names the indexer produces;
            // profileFromDocument reads back those starting with profile_dynamic_.
            dynamicAttributeIndexer.convertForSolrIndex(profile.getFields()).asMap()
                .forEach(solrInputDocument::addField);
            return solrInputDocument;
        }).collect(Collectors.toList());

        try {
            // Failures of the batch are rethrown unchecked, so callers see IllegalStateException
            // instead of Solr's checked exceptions.
            _solrClient.add(documents);
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not store profiles in Solr", e);
        }
    }

    /**
     * Same pattern as createOrUpdateProfiles for groups; a group always carries exactly one tenant
     * id, so its tenant must not be null.
     */
    private void createOrUpdateUserGroups(final List<UserGroupSearchIndexModel> userGroups) {
        if (userGroups.isEmpty()) {
            return;
        }

        final List<SolrInputDocument> documents = userGroups.stream().map(group -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.addField("id", group.getId().asString());
            solrInputDocument.addField("userGroupName", group.getName());
            solrInputDocument.addField("type", TYPE_USER_GROUP);
            solrInputDocument.addField("tenantIds", Lists.newArrayList(group.getTenantId().asString()));
            solrInputDocument.addField("name_sort", group.getName());
            solrInputDocument.addField("visible_for_roles", group.getVisibleForRoles());
            // Stored so searchInNames can hide all-tenant-users groups with a negative filter.
            solrInputDocument.addField("userGroupAllTenantUsers", group.isAllTenantUsers());
            solrInputDocument.addField("userGroupImported", group.isImported());
            return solrInputDocument;
        }).collect(Collectors.toList());

        try {
            _solrClient.add(documents);
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not store user groups in Solr", e);
        }
    }

    /**
     * Each SearchId becomes its canonical id string, matching the id field written by index, and
     * all are removed in one request; an empty set makes no request.
     */
    public void delete(final Set<SearchId> searchIds) {
        if (searchIds.isEmpty()) {
            return;
        }

        final List<String> canonicalIds = searchIds.stream().map(SearchId::toCanonicalId).collect(Collectors.toList());

        try {
            _solrClient.deleteById(canonicalIds);
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not delete profiles and user groups from Solr", e);
        }
    }

    /**
     * Removes every document whose type is USER_GROUP, leaving profiles untouched; visibility
     * again depends on the core's auto soft commit.
     */
    public void deleteAllUserGroups() {
        try {
            _solrClient.deleteByQuery(QUERY_FOR_TYPE + TYPE_USER_GROUP);
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not delete user groups", e);
        }
    }

    /**
     * Pages through profiles matching the search text, the field filters, the optional group and
     * tenant, and the roles; facet counts for every facetable field come back with the page.
     */
    public PagedResult<ProfileSearchReadModel> allProfiles(@Nullable final TenantId tenantId, final String searchString,
            final List<SearchFilter> searchFilter,
            final Set<Role> searchRoles,
            @Nullable final FacetFilter facetFilter,
            @Nullable final UserGroupId groupId,
            final int offset,
            final int limit) {
        try {
            final var solrQuery = createSolrQuery(searchString, offset, limit, null);
            solrQuery.addFilterQuery(QUERY_FOR_TYPE + TYPE_PROFILE);
            final var facetFields = _profileAttributeConfigService.facetableFields();

            // Each filter is added with its field's tag, the same tag addFacetFields later passes
            // for that field's facet, so the two are linked in the request.
            searchFilter.forEach(filter -> SolrQueryHelper.INSTANCE.addFilterQuery(solrQuery,
                    filter.getSearchField().getFilter(),
                    filter.getValues(),
                    false,
                    filter.getSearchField().getTag()));
            addFacetFields(solrQuery, facetFields);
            if (facetFilter != null) {
                // Restricts facet values to those containing the typed text, used to search inside
                // one facet.
                SolrQueryHelper.INSTANCE.setFacetContains(solrQuery, facetFilter.getSearchField().getFacet(), facetFilter.getValue());
            }

            if (groupId != null) {
                // The group id is inserted into the filter without escaping, using its string
                // form.
                solrQuery.addFilterQuery("userGroupIds:" + groupId);
            }

            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);

            // Sent as POST, unlike the other reads, which use the client's default method.
            final QueryResponse response = _solrClient.query(solrQuery, SolrRequest.METHOD.POST);
            final SolrDocumentList results = response.getResults();
            final List<ProfileSearchReadModel> profiles = results.stream()
                    .map(SolrIntegration::profileFromDocument).collect(Collectors.toList());
            // Start and numFound come from Solr, so the page reflects the requested offset and the
            // full hit count, not just the returned list size.
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profiles), extractFacetResults(response, facetFields));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load profiles from Solr", e);
        }
    }

    /**
     * Registers each facetable field and sets global facet options: only values with at least one
     * hit, at most 100 values per field, sorted by value rather than count.
     */
    private void addFacetFields(final SolrQuery solrQuery, final List<SearchField> facetFields) {
        facetFields.forEach(field -> {
            final String facetField = field.getFacet();
            SolrQueryHelper.INSTANCE.addFacetFieldWithExclusion(solrQuery, facetField, null, field.getTag());
            _profileAttributeConfigService.configFor(field).ifPresent(config -> {
                if (!config.isSearchInFacetsSupported()) {
                    // For fields whose facet cannot be searched, the per-field limit equals the
                    // number of translated values, so all configured values can be returned; e.g.
                    // 150 values raise that field's limit above the global 100.
                    SolrQueryHelper.INSTANCE.setFacetFieldLimit(solrQuery, facetField, config.getTranslatedValues().keySet().size());
                }
            });
        });

        solrQuery.setFacetMinCount(1).setFacetLimit(DEFAULT_FACET_LIMIT).setFacetSort("index");
    }

    @Nonnull
    private ImmutableMap<SearchField, List<String>> extractFacetResults(final QueryResponse response, final List<SearchField> facetableFields) {
        final ImmutableMap.Builder<SearchField, List<String>> facetResult = ImmutableMap.builder();
        facetableFields.forEach(searchableField -> {
            String facetFieldName = searchableField.getFacet();
            final FacetField facetField = response.getFacetField(facetFieldName);
            if (facetField != null) {
                final List<String> facetValues = facetField.getValues().stream()
                        .map(FacetField.Count::getName)
                        .filter(v -> !Strings.isNullOrEmpty(v))
                        .collect(Collectors.toList());

                if (!facetValues.isEmpty()) {
                    facetResult.put(searchableField, facetValues);
                }
            }
        });
        return facetResult.build();
    }

    /**
     * Facet values over all profiles of the group that the roles may see.
     */
    public Map<SearchField, List<String>> facetsForUserGroup(final TenantId tenantId, final UserGroupId groupId, final Set<Role> searchRoles) {
        final var facetFields = _profileAttributeConfigService.facetableFields();
        final SolrQuery solrQuery = createSolrQuery("", 0, 0, null).addFilterQuery(QUERY_FOR_TYPE + TYPE_PROFILE, "userGroupIds:" + groupId);
        addFacetFields(solrQuery, facetFields);
        addTenantIdFilter(tenantId, solrQuery);
        addVisibleForRolesFilter(searchRoles, solrQuery);
        try {
            return extractFacetResults(_solrClient.query(solrQuery, SolrRequest.METHOD.POST), facetFields);
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load user group facets from Solr", e);
        }
    }

    /**
     * Active profiles with a birthday, the next birthday from currentDate first: month * 100 + day
     * below the date's value counts as next year. Needs numeric birthMonth and birthDay fields.
     */
    public PagedResult<ProfileSearchReadModel> birthdayList(final TenantId tenantId, final LocalDate currentDate,
            final Set<Role> searchRoles, final int offset, final int limit) {
        // Function giving a birthday as month times 100 plus day, e.g. 14 July becomes 714.
        final String monthDay = "sum(product(birthMonth,100),birthDay)";
        // Birthdays that already passed this year get 10000 added, so they sort after the rest.
        // With today 315 (15 March), 1 December sorts as 1201, 10 January as 10110, and 15 March
        // itself as 315, first; equal keys fall back to name order.
        final SolrQuery solrQuery = new SolrQuery(DEFAULT_QUERY).setStart(offset).setRows(limit)
                .addFilterQuery(QUERY_FOR_TYPE + TYPE_PROFILE, "active:true", "birthDay:[* TO *]", "birthMonth:[* TO *]")
                .setSort("if(lt(" + monthDay + ",$today),sum(" + monthDay + ",10000)," + monthDay + ")", SolrQuery.ORDER.asc)
                .addSort("name_sort", SolrQuery.ORDER.asc);
        // Supplies the today parameter referenced as $today in the sort function, computed the
        // same way as the birthday key.
        solrQuery.set("today", currentDate.getMonthValue() * 100 + currentDate.getDayOfMonth());
        addTenantIdFilter(tenantId, solrQuery);
        addVisibleForRolesFilter(searchRoles, solrQuery);
        try {
            final SolrDocumentList results = _solrClient.query(solrQuery).getResults();
            return new PagedResult<>(results.getStart(), results.getNumFound(), results.stream()
                    .map(SolrIntegration::profileFromDocument).collect(ImmutableList.toImmutableList()));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load birthdays from Solr", e);
        }
    }

    @Nonnull
    private SolrQuery createSolrQuery(final String queryString, final int offset, final int limit, @Nullable final String queryFields) {
        final String quotedQuery = quoteSolrQuery(queryString);
        final SolrQuery solrQuery = !Strings.isNullOrEmpty(quotedQuery) ?
                new SolrQuery(quotedQuery).setSorts(List.of(SolrQuery.SortClause.desc("score"), SolrQuery.SortClause.asc("name_sort")))
                : new SolrQuery(DEFAULT_QUERY).setSort("name_sort", SolrQuery.ORDER.asc);

        solrQuery.setStart(offset).setRows(limit);
        if (!Strings.isNullOrEmpty(queryFields)) {
            solrQuery.add("qf", queryFields);
        }
        return solrQuery;
    }

    /**
     * Searches profiles and groups together; with no roles it returns an empty page at the
     * requested offset without querying Solr.
     */
    public PagedResult<SearchModel> allProfilesAndUserGroups(@Nullable final TenantId tenantId, final String searchString,
            final Set<Role> searchRoles, final int offset, final int limit) {
        try {
            if (searchRoles.isEmpty()) {
                return new PagedResult<>(offset, 0, ImmutableList.of());
            }

            final SolrQuery solrQuery = createSolrQuery(searchString, offset, limit, null);

            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);

            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            // Documents of an unknown type are dropped after paging, so the list can be shorter
            // than the page while numFound still counts them.
            final List<SearchModel> profilesAndUserGroups = results.stream()
                    .map(SolrIntegration::searchModelFromDocument).filter(Objects::nonNull).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profilesAndUserGroups));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load profiles and user groups from Solr", e);
        }
    }

    private void addVisibleForRolesFilter(final Set<Role> searchRoles, final SolrQuery solrQuery) {
        // No role sees nothing; an empty role list would be a Solr syntax error.
        solrQuery.addFilterQuery(searchRoles.isEmpty() ? "-*:*" : "visible_for_roles:(" + Joiner.on(" OR ").join(searchRoles) + ")");
    }

    /**
     * Type values are escaped and joined with OR, e.g. {PROFILE, USER_GROUP} gives type:(PROFILE
     * OR USER_GROUP); an empty set adds no filter, so all types match.
     */
    private void addTypesFilter(final Set<String> types, final SolrQuery solrQuery) {
        if (types.isEmpty()) {
            return;
        }

        solrQuery.addFilterQuery("type:(" + Joiner.on(" OR ").join(types.stream().map(ClientUtils::escapeQueryChars).iterator()) + ")");
    }

    private void addExcludeAllTenantUsersGroupFilter(final SolrQuery solrQuery) {
        solrQuery.addFilterQuery("-userGroupAllTenantUsers:true");
    }

    /**
     * Name search over profiles and groups limited to the given types, excluding groups that
     * contain all tenant users.
     */
    public PagedResult<SearchModel> searchInNames(final TenantId tenantId, final String searchString,
            final Set<Role> searchRoles, final Set<String> types, final int offset, final int limit) {
        try {
            if (searchRoles.isEmpty()) {
                return new PagedResult<>(offset, 0, ImmutableList.of());
            }

            // Query fields built by SolrQueryHelper: name with boost 2, plus namePhonetic at
            // default weight, so exact name hits rank above phonetic ones.
            final String queryFields = SolrQueryHelper.INSTANCE.queryFieldWithBoost("name", 2f).concat(" namePhonetic");
            final SolrQuery solrQuery = createSolrQuery(searchString, offset, limit, queryFields);

            addTypesFilter(types, solrQuery);
            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);
            addExcludeAllTenantUsersGroupFilter(solrQuery);

            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            final List<SearchModel> profilesAndUserGroups = results.stream()
                    .map(SolrIntegration::searchModelFromDocument).filter(Objects::nonNull).collect(Collectors.toList());

            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profilesAndUserGroups));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load profiles and user groups from Solr", e);
        }
    }

    /**
     * Lists user groups, optionally narrowed by the name filter text, in the same score-then-name
     * order as the other searches.
     */
    public PagedResult<UserGroupSearchModel> allUserGroups(final TenantId tenantId, final String nameFilter,
            final Set<Role> searchRoles, final int offset, final int limit) {
        if (searchRoles.isEmpty()) {
            return new PagedResult<>(offset, 0, ImmutableList.of());
        }

        final SolrQuery solrQuery = createSolrQuery(nameFilter, offset, limit, null).addFilterQuery(QUERY_FOR_TYPE + TYPE_USER_GROUP);

        addTenantIdFilter(tenantId, solrQuery);
        addVisibleForRolesFilter(searchRoles, solrQuery);

        try {
            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            final List<UserGroupSearchModel> userGroups = results.stream()
                    .map(SolrIntegration::userGroupFromDocument).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(userGroups));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load user groups from Solr", e);
        }
    }

    /**
     * Without a tenant no tenant filter is added, so results span every tenant; the filter uses
     * the tenant id's string form.
     */
    private void addTenantIdFilter(@Nullable final TenantId tenantId, final SolrQuery solrQuery) {
        if (tenantId != null) {
            solrQuery.addFilterQuery("tenantIds:" + tenantId);
        }
    }

    @CheckForNull
    private static SearchModel searchModelFromDocument(final SolrDocument document) {
        final String type = (String) document.getFieldValue("type");
        return switch(type) {
            case TYPE_PROFILE -> profileFromDocument(document);
            case TYPE_USER_GROUP -> userGroupFromDocument(document);
            default -> null;
        };
    }

    @Nonnull
    private static String quoteSolrQuery(final String query) {
        final var result = new StringBuilder();

        for (String word : query.split(" ")) {
            if (!Strings.isNullOrEmpty(word)) {
                if (result.length() > 0)
                    result.append(" ");
                // escape backslashes and quotes so the word stays inside its phrase
                final String escapedWord = word.replace("\\", "\\\\").replace("\"", "\\\"");
                result.append("\"").append(escapedWord).append("\"");
            }
        }

        return result.toString();
    }

    @Nonnull
    private static ProfileSearchReadModel profileFromDocument(final SolrDocument document) {
        final var staticProfileFields = new StaticProfileFields(
                ProfileId.parse((String) document.getFieldValue("id")),
                (String) document.getFieldValue("firstName"),
                (String) document.getFieldValue("lastName"),
                (String) document.getFieldValue("title"),
                (String) document.getFieldValue("additionalTitle"),
                (String) document.getFieldValue("profileHash"),
                (String) document.getFieldValue("imageUrl"),
                Boolean.TRUE.equals(document.getFieldValue("blocked")),
                Boolean.TRUE.equals(document.getFieldValue("active"))
        );

        final ImmutableMap.Builder<String, Collection<String>> fields = ImmutableMap.builder();
        document.getFieldNames().forEach(fieldName -> {
            if (fieldName.startsWith("profile_dynamic_")) {
                final Collection<Object> values = document.getFieldValues(fieldName);
                // Strips the profile_dynamic_ prefix to get the attribute key; every stored value
                // is cast to String, so non-text values would fail here.
                fields.put(fieldName.substring("profile_dynamic_".length()), values.stream().map(String.class::cast).collect(Collectors.toList()));
            }
        });

        final Collection<Object> rawUserGroupIds = document.getFieldValues("userGroupIds");
        // A profile stored without groups gets an empty set rather than null.
        final var userGroupIds = rawUserGroupIds == null ? ImmutableSet.<UserGroupId>of() : rawUserGroupIds.stream().map(o -> UserGroupId.parse((String) o)).collect(ImmutableSet.toImmutableSet());

        final Collection<Object> rawTenantIds = document.getFieldValues("tenantIds");
        // Only the first stored tenant id is used, and a missing tenantIds field yields a null
        // tenant; birthDay and birthMonth stay null when absent. The second constructor argument
        // is always null here.
        return new ProfileSearchReadModel(staticProfileFields.getId(), null,
                rawTenantIds == null ? null : TenantId.parse((String) Iterables.getFirst(rawTenantIds, null)),
                staticProfileFields.getFirstName(), staticProfileFields.getLastName(), staticProfileFields.getTitle(),
                staticProfileFields.getAdditionalTitle(), staticProfileFields.getProfileHash(), staticProfileFields.getImageUrl(),
                (Integer) document.getFieldValue("birthDay"), (Integer) document.getFieldValue("birthMonth"),
                staticProfileFields.getBlocked(), staticProfileFields.getActive(), new DynamicProfileFields(fields.build()), userGroupIds);
    }

    @Nonnull
    private static UserGroupSearchModel userGroupFromDocument(final SolrDocument document) {
        // Missing imported or all-tenant-users flags are read as false.
        return new UserGroupSearchModel(
                UserGroupId.parse((String) document.getFieldValue("id")),
                (String) document.getFieldValue("userGroupName"),
                Boolean.TRUE.equals(document.getFieldValue("userGroupImported")),
                Boolean.TRUE.equals(document.getFieldValue("userGroupAllTenantUsers"))
        );
    }

    @CheckForNull
    public ProfileSearchReadModel findProfile(final ProfileId profileId, final Set<Role> searchRoles) {
        try {
            SolrQuery query = new SolrQuery("id:" + profileId.asString());
            addVisibleForRolesFilter(searchRoles, query);

            final QueryResponse response = _solrClient.query(query);
            final SolrDocumentList results = response.getResults();

            return Iterables.getFirst(results.stream().map(SolrIntegration::profileFromDocument).collect(Collectors.toList()), null);
        } catch (IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load profile from Solr", e);
        }
    }

    public PagedResult<ProfileSearchReadModel> getProfiles(final Set<ProfileId> profilesIds) {
        try {
            // Returning early also avoids sending the filter id:() with an empty list.
            if (profilesIds.isEmpty()) {
                return new PagedResult<>(0, 0, ImmutableList.of());
            }
            // Rows are set to the number of ids so every match fits on one page; the ids are
            // joined with OR in their string form.
            SolrQuery query = new SolrQuery(DEFAULT_QUERY).setRows(profilesIds.size());
            query.addFilterQuery("id:(" + Joiner.on(" OR ").join(profilesIds) + ")");
            final QueryResponse response = _solrClient.query(query);
            final SolrDocumentList results = response.getResults();
            final List<ProfileSearchReadModel> profiles = results.stream()
                .map(SolrIntegration::profileFromDocument).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profiles));
        } catch (final IOException | SolrServerException e) {
            throw new IllegalStateException("Could not load profiles from Solr", e);
        }
    }

    private static final String DEFAULT_QUERY = "*:*";
    private static final String QUERY_FOR_TYPE = "type:";

    private static final String TYPE_PROFILE = "PROFILE";
    private static final String TYPE_USER_GROUP = "USER_GROUP";


    /**
     * Global cap on values per facet field, overridden per field only for fields without
     * search-in-facets support.
     */
    static final int DEFAULT_FACET_LIMIT = 100;

    private final SolrClient _solrClient;
    private final ProfileAttributeConfigService _profileAttributeConfigService;
}
