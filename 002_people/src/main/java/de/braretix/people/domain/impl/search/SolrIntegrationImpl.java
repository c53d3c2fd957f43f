package de.braretix.people.domain.impl.search;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.braretix.people.business.profile.ProfileAttributeConfigService;
import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.business.search.model.SearchableField;
import de.braretix.people.domain.RepositoryCommunicationException;
import de.braretix.people.domain.RepositoryException;
import de.braretix.people.domain.model.AbstractId;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.SearchModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.DynamicProfileFields;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.profile.ProfileSearchIndexModel;
import de.braretix.people.domain.model.profile.ProfileSearchReadModel;
import de.braretix.people.domain.model.profile.StaticProfileFields;
import de.braretix.people.domain.model.usergroup.UserGroupId;
import de.braretix.people.domain.model.usergroup.UserGroupSearchIndexModel;
import de.braretix.people.domain.model.usergroup.UserGroupSearchModel;
import de.braretix.people.domain.search.SearchIndexService;
import de.braretix.people.domain.search.SearchReadService;
import de.braretix.permission.client.model.Role;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Reads from and writes to one Solr collection in which profiles and user groups are told apart by
 * the type field.
 */
@ParametersAreNonnullByDefault
@Repository
public class SolrIntegrationImpl implements SearchIndexService, SearchReadService {


    public SolrIntegrationImpl(final SolrClient solrClient, final ProfileAttributeConfigService profileAttributeConfigService) {
        _solrClient = solrClient;
        _profileAttributeConfigService = profileAttributeConfigService;
    }

    @Override
    public void createOrUpdateProfiles(final ImmutableCollection<ProfileSearchIndexModel> profiles) {
        // An empty input sends no request to Solr.
        if (profiles.isEmpty()) {
            return;
        }

        // Built once per batch from the current attribute configuration, so every profile in the
        // batch is indexed under the same configuration.
        final var dynamicAttributeIndexer = new ProfileDynamicAttributeIndexer(_profileAttributeConfigService.getConfigurations());

        final List<SolrInputDocument> documents = profiles.stream().map(profile -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.addField("id", profile.getId().toString());
            solrInputDocument.addField("firstName", profile.getFirstName());
            solrInputDocument.addField("lastName", profile.getLastName());
            solrInputDocument.addField("title", profile.getTitle());
            solrInputDocument.addField("additionalTitle", profile.getAdditionalTitle());
            solrInputDocument.addField("profileHash", profile.getProfileHash());
            solrInputDocument.addField("imageUrl", profile.getImageUrl());
            solrInputDocument.addField("blocked", profile.isBlocked());
            solrInputDocument.addField("active", profile.isActive());
            solrInputDocument.addField("userGroupIds", profile.getUserGroupIds().stream()
                .map(AbstractId::toString).collect(Collectors.toList()));
            solrInputDocument.addField("type", TYPE_PROFILE);
            // Sorted by last name, then first name. For example, Jane Doe sorts as "Doe Jane".
            // User groups sort by their plain name in the same field.
            solrInputDocument.addField("name_sort", profile.getLastName() + " " + profile.getFirstName());
            solrInputDocument.addField("tenantIds", profile.getTenantIds().stream()
                .map(AbstractId::asString).collect(Collectors.toList()));
            solrInputDocument.addField("visible_for_roles", profile.getVisibleForRoles());

            // Adds the converted dynamic attribute fields alongside the static ones.
            dynamicAttributeIndexer.convertForSolrIndex(profile.getFields()).asMap()
                .forEach(solrInputDocument::addField);
            return solrInputDocument;
        }).collect(Collectors.toList());

        try {
            // A plain add replaces any stored document with the same id as a whole, so every
            // indexed field has to be set here.
            _solrClient.add(documents);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not store profiles in Solr", e);
        }
    }

    @Override
    public void createOrUpdateUserGroups(final Map<UserGroupId, UserGroupSearchIndexModel> userGroups) {
        if (userGroups.isEmpty()) {
            return;
        }

        // The map keys are not used. The document id comes from each model.
        final List<SolrInputDocument> documents = userGroups.values().stream().map(group -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.addField("id", group.getId().asString());
            solrInputDocument.addField("userGroupName", group.getName());
            solrInputDocument.addField("type", TYPE_USER_GROUP);
            // Wrapped in a list so group documents have the same multi-valued tenantIds shape as
            // profiles, and one tenant filter serves both types.
            solrInputDocument.addField("tenantIds", Lists.newArrayList(group.getTenantId().asString()));
            solrInputDocument.addField("name_sort", group.getName());
            solrInputDocument.addField("visible_for_roles", group.getVisibleForRoles());
            solrInputDocument.addField("userGroupAllTenantUsers", group.isAllTenantUsers());
            solrInputDocument.addField("userGroupImported", group.isImported());
            return solrInputDocument;
        }).collect(Collectors.toList());

        try {
            _solrClient.add(documents);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not store user groups in Solr", e);
        }
    }

    @Override
    public void deleteProfiles(final Set<ProfileId> profileIds) {
        if (profileIds.isEmpty()) {
            return;
        }

        final List<String> strings = profileIds.stream().map(AbstractId::toString).collect(Collectors.toList());

        try {
            _solrClient.deleteById(strings);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not delete profiles from Solr", e);
        }
    }

    @Override
    public void deleteUserGroups(final Set<UserGroupId> userGroupIds) {
        if (userGroupIds.isEmpty()) {
            return;
        }

        final List<String> strings = userGroupIds.stream().map(AbstractId::toString).collect(Collectors.toList());

        try {
            _solrClient.deleteById(strings);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not delete user groups from Solr", e);
        }
    }

    @Override
    public void commit(final boolean waitSearcher) {
        try {
            // Arguments are waitFlush false, waitSearcher as given, and softCommit true. The soft
            // commit makes pending adds and deletes visible to searches. None of the write methods
            // in this class commit on their own, so their changes stay invisible until this is
            // called.
            _solrClient.commit(false, waitSearcher, true);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not commit Solr index", e);
        }
    }

    @Override
    public void deleteAllUserGroups() {
        try {
            // Removes every user group document in one query. Profiles, including their
            // userGroupIds, are left unchanged.
            _solrClient.deleteByQuery("type:" + TYPE_USER_GROUP);
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not delete user groups", e);
        }
    }

    @Override
    public void updateGroupsForProfiles(final Map<ProfileId, ? extends Set<UserGroupId>> userGroupsForProfiles) {
        if (userGroupsForProfiles.isEmpty()) {
            return;
        }

        Map<ProfileId, SolrInputDocument> documents = new HashMap<>();

        userGroupsForProfiles.forEach((profileId, userGroupIds) -> {
            SolrInputDocument solrInputDocument = new SolrInputDocument();
            solrInputDocument.setField("id", profileId.toString());
            // The value is a map of "set" to the new list, which makes this a Solr atomic update.
            // Only userGroupIds and timestamp are replaced, and every other stored field of the
            // profile is kept. A plain value here would replace the whole document with just these
            // fields.
            solrInputDocument.setField("userGroupIds", ImmutableMap.of(SET, userGroupIds.stream()
                                                                .map(AbstractId::toString)
                                                                .collect(Collectors.toList())));
            solrInputDocument.setField("timestamp", ImmutableMap.of(SET, new Date()));
            documents.put(profileId, solrInputDocument);
        });

        try {
            sendToSolr(documents);
        } catch (IOException | RuntimeException e) {
            throw new RepositoryException("Could not store memberships in Solr", e);
        }
    }

    /**
     * Send the given documents to Solr.
     *
     * The documents are first sent as one collection with {@link SolrClient#add(Collection)}.
     * If that fails, each document is sent with an individual
     * {@link SolrClient#add(SolrInputDocument)} call; failures of single documents are logged.
     *
     * @param documents The documents to send.
     * @throws IOException Thrown in case of a communication error.
     */
    private void sendToSolr(final Map<ProfileId, SolrInputDocument> documents) throws IOException {
        try {
            // Writes each document as its own request when the batch is rejected, so one bad
            // document does not block the rest. Single failures are only logged, so the caller
            // sees success even if some memberships were not stored. IOException is not caught
            // here and aborts the loop.
            _solrClient.add(documents.values());
        } catch (SolrServerException | SolrException collectionTry) {
            for (Map.Entry<ProfileId, SolrInputDocument> entry : documents.entrySet()) {
                try {
                    _solrClient.add(entry.getValue());
                } catch (SolrServerException | SolrException singleTry) {
                    _log.warn("Failed to update group memberships for profile " + entry.getKey().asString() + " in Solr",
                            singleTry);
                }
            }
        }
    }

    /**
     * Writes the batch, and on a Solr rejection retries each document alone. The ids of documents
     * that still fail are collected and thrown together in one RepositoryException once every
     * document has been tried. A communication error in either phase ends the write at once with
     * RepositoryCommunicationException.
     */
    private void sendToSolr(final List<SolrInputDocument> documents) throws RepositoryException {
        try {
            _solrClient.add(documents);
        } catch (SolrException collectionTry) {
            List<Object> failedRecordIds = new ArrayList<>();
            for (SolrInputDocument document : documents) {
                try {
                    _solrClient.add(document);
                } catch (SolrException singleTry) {
                    _log.warn("Failed to add or update document with id " + document.getFieldValue("id") + " in Solr",
                            singleTry);
                    failedRecordIds.add(document.getFieldValue("id"));
                } catch (SolrServerException | IOException e) {
                    throw new RepositoryCommunicationException("Failed to send document with id "
                            + document.getFieldValue("id") + " to solr due to communication problem.", e);
                }
            }
            if (!failedRecordIds.isEmpty()) {
                throw new RepositoryException("Failed to add documents to solr: " + failedRecordIds);
            }
        } catch (SolrServerException | IOException e) {
            throw new RepositoryCommunicationException("Failed to send documents to solr due to communication problem.", e);
        }
    }

    @Override
    public void updateGroupName(final UserGroupId userGroupId, final String groupName) {
        final var solrInputDocument = new SolrInputDocument();
        solrInputDocument.setField("id", userGroupId.toString());
        solrInputDocument.setField("userGroupName", ImmutableMap.of(SET, groupName));
        // name_sort is set together with the name so the sort order follows a rename.
        solrInputDocument.setField("name_sort", ImmutableMap.of(SET, groupName));
        solrInputDocument.setField("timestamp", ImmutableMap.of(SET, new Date()));

        try {
            _solrClient.add(solrInputDocument);
        } catch (IOException | SolrServerException e) {
            throw new RepositoryException("Could not update user group name in Solr", e);
        }
    }

    @Override
    public void updateVisibleForRolesForUserGroups(final Map<UserGroupId, ? extends Collection<String>> visibilitiesForUserGroups) {
        if (visibilitiesForUserGroups.isEmpty()) {
            return;
        }

        List<SolrInputDocument> documents = new ArrayList<>();

        visibilitiesForUserGroups.forEach((userGroupId, roles) -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.setField("id", userGroupId.toString());
            // This is an atomic "set" of the role list, so the rest of the group document is kept.
            solrInputDocument.setField("visible_for_roles", ImmutableMap.of(SET, roles));
            solrInputDocument.setField("timestamp", ImmutableMap.of(SET, new Date()));
            documents.add(solrInputDocument);
        });

        sendToSolr(documents);
    }

    @Override
    public void updateVisibleForRolesForProfiles(final Map<ProfileId, ? extends Collection<String>> rolesForProfiles) {
        if (rolesForProfiles.isEmpty()) {
            return;
        }

        List<SolrInputDocument> documents = new ArrayList<>();

        rolesForProfiles.keySet().forEach(profileId -> {
            final var solrInputDocument = new SolrInputDocument();
            solrInputDocument.setField("id", profileId.asString());
            // This is an atomic "set", so only the roles and the timestamp change on the profile.
            solrInputDocument.setField("visible_for_roles", ImmutableMap.of(SET, rolesForProfiles.get(profileId)));
            solrInputDocument.setField("timestamp", ImmutableMap.of(SET, new Date()));
            documents.add(solrInputDocument);
        });

        sendToSolr(documents);
    }

    @Override
    public boolean isAvailable() {
        try {
            _solrClient.ping();
        } catch (SolrServerException | IOException e) {
            _log.error("SOLR not available", e);
            return false;
        }
        return true;
    }

    @Override
    public PagedResult<ProfileSearchReadModel> allProfiles(final TenantId tenantId, final String searchString,
            final ImmutableList<SearchFilter> searchFilter,
            final ImmutableSet<Role> searchRoles,
            final FacetFilter facetFilter,
            final UserGroupId groupId,
            final int offset,
            final int limit) {
        try {
            final var solrQuery = createSolrQuery(searchString, offset, limit, null);
            solrQuery.addFilterQuery(QUERY_FOR_TYPE + TYPE_PROFILE);
            final var facetFields = _profileAttributeConfigService.getFacetableFields();

            final SearchableFieldToSolrFilterFieldVisitor toSolrFilterFieldVisitor = new SearchableFieldToSolrFilterFieldVisitor(_profileAttributeConfigService.getConfigurations());
            searchFilter.forEach(filter -> SolrQueryHelper.addFilterQuery(solrQuery,
                    filter.getSearchableField().accept(toSolrFilterFieldVisitor),
                    filter.getValues(),
                    filter.getSearchableField().accept(SearchableFieldToSearchTagVisitor.INSTANCE)));
            addFacetFields(solrQuery, facetFields);
            if (facetFilter != null) {
                SolrQueryHelper.setFacetContains(solrQuery, facetFilter.getSearchFieldId().getId(), facetFilter.getValue());
            }

            if (groupId != null) {
                solrQuery.addFilterQuery("userGroupIds:" + groupId);
            }

            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);

            // POST keeps the filter and facet parameters out of the URL, so many filters do not
            // run into request-line length limits.
            final QueryResponse response = _solrClient.query(solrQuery, SolrRequest.METHOD.POST);
            final SolrDocumentList results = response.getResults();
            final List<ProfileSearchReadModel> profiles = results.stream()
                    .map(SolrIntegrationImpl::profileFromDocument).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profiles), extractFacetResults(response, facetFields));
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not load profiles from Solr", e);
        }
    }

    private void addFacetFields(final SolrQuery solrQuery, final ImmutableList<SearchableField> facetFields) {
        facetFields.forEach(field -> {
            final String facetField = field.accept(SearchableFieldToSolrFacetFieldVisitor.INSTANCE);
            // The field is tagged for exclusion with the same search tag as its filter query.
            // Because of that, filtering on a field does not shrink that field's own facet values,
            // and the other options stay selectable.
            SolrQueryHelper.addFacetFieldWithExclusion(solrQuery, facetField, null, field.accept(SearchableFieldToSearchTagVisitor.INSTANCE));
            _profileAttributeConfigService.getConfigFor(field).ifPresent(config -> {
                // Fields without search in facets get a limit equal to the number of configured
                // translated values, so all of them can show. This overrides DEFAULT_FACET_LIMIT
                // for that field only.
                if (!config.isSearchInFacetsSupported()) {
                    SolrQueryHelper.setFacetFieldLimit(solrQuery, facetField, config.getTranslatedValues().keySet().size());
                }
            });
        });

        // Minimum count 1 hides values no matching profile has. "index" sorts values by their term
        // order instead of by count.
        solrQuery.setFacetMinCount(1).setFacetLimit(DEFAULT_FACET_LIMIT).setFacetSort("index");
    }

    @Nonnull
    private ImmutableListMultimap<SearchableField, String> extractFacetResults(final QueryResponse response, final ImmutableList<SearchableField> facetableFields) {
        final ImmutableListMultimap.Builder<SearchableField, String> facetResult = ImmutableListMultimap.builder();
        facetableFields.forEach(searchableField -> {
            String facetFieldName = searchableField.accept(SearchableFieldToSolrFacetFieldVisitor.INSTANCE);
            final FacetField facetField = response.getFacetField(facetFieldName);
            // Fields absent from the response or left without non-empty values are omitted from
            // the result.
            if (facetField != null) {
                final List<String> facetValues = facetField.getValues().stream()
                        .map(FacetField.Count::getName)
                        .filter(v -> !Strings.isNullOrEmpty(v))
                        .collect(Collectors.toList());

                if (!facetValues.isEmpty()) {
                    facetResult.putAll(searchableField, facetValues);
                }
            }
        });
        return facetResult.build();
    }

    @Nonnull
    private SolrQuery createSolrQuery(final String queryString, final int offset, final int limit, @Nullable final String queryFields) {
        final String quotedQuery = quoteSolrQuery(queryString);
        // A real search term ranks by relevance and breaks ties by name. With no term, every
        // document matches and the order is purely by name_sort.
        final SolrQuery solrQuery = !Strings.isNullOrEmpty(quotedQuery) ?
                new SolrQuery(quotedQuery).setSorts(List.of(SolrQuery.SortClause.desc("score"), SolrQuery.SortClause.asc("name_sort")))
                : new SolrQuery(DEFAULT_QUERY).setSort("name_sort", SolrQuery.ORDER.asc);

        solrQuery.setStart(offset).setRows(limit);
        if (!Strings.isNullOrEmpty(queryFields)) {
            solrQuery.add("qf", queryFields);
        }
        return solrQuery;
    }

    @Override
    public PagedResult<SearchModel> allProfilesAndUserGroups(final TenantId tenantId, final String searchString,
            final ImmutableSet<Role> searchRoles, final int offset, final int limit) {
        try {
            // An empty role set would produce a role filter with no roles, so an empty page is
            // returned without asking Solr.
            if (searchRoles.isEmpty()) {
                return new PagedResult<>(offset, 0, ImmutableList.of());
            }

            final SolrQuery solrQuery = createSolrQuery(searchString, offset, limit, null);

            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);

            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            // There is no type filter, so profiles and groups are both returned. Documents of
            // another type map to null and are dropped, so the page can hold fewer items than the
            // rows requested.
            final List<SearchModel> profilesAndUserGroups = results.stream()
                    .map(SolrIntegrationImpl::searchModelFromDocument).filter(Objects::nonNull).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profilesAndUserGroups));
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not load profiles and user groups from Solr", e);
        }
    }

    private void addVisibleForRolesFilter(final ImmutableSet<Role> searchRoles, final SolrQuery solrQuery) {
        solrQuery.addFilterQuery("visible_for_roles:(" + Joiner.on(" OR ").join(searchRoles) + ")");
    }

    private void addTypesFilter(final ImmutableSet<String> types, final SolrQuery solrQuery) {
        if (types.isEmpty()) {
            return;
        }

        solrQuery.addFilterQuery("type:(" + Joiner.on(" OR ").join(types) + ")");
    }

    private void addExcludeAllTenantUsersGroupFilter(final SolrQuery solrQuery) {
        solrQuery.addFilterQuery("-userGroupAllTenantUsers:true");
    }

    @Override
    public PagedResult<SearchModel> searchInNames(final TenantId tenantId, final String searchString,
            final ImmutableSet<Role> searchRoles, final ImmutableSet<String> types, final int offset, final int limit) {
        try {
            if (searchRoles.isEmpty()) {
                return new PagedResult<>(offset, 0, ImmutableList.of());
            }

            // Matches in name count twice as much as phonetic matches in namePhonetic, so exact
            // spellings rank above sound-alikes.
            final String queryFields = SolrQueryHelper.queryFieldWithBoost("name", 2f).concat(" namePhonetic");
            final SolrQuery solrQuery = createSolrQuery(searchString, offset, limit, queryFields);

            // An empty type set adds no type restriction.
            addTypesFilter(types, solrQuery);
            addTenantIdFilter(tenantId, solrQuery);
            addVisibleForRolesFilter(searchRoles, solrQuery);
            // Groups containing all tenant users are never offered in name search.
            addExcludeAllTenantUsersGroupFilter(solrQuery);

            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            final List<SearchModel> profilesAndUserGroups = results.stream()
                    .map(SolrIntegrationImpl::searchModelFromDocument).filter(Objects::nonNull).collect(Collectors.toList());

            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profilesAndUserGroups));
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not load profiles and user groups from Solr", e);
        }
    }

    @Override
    public PagedResult<UserGroupSearchModel> allUserGroups(final TenantId tenantId, final String nameFilter,
            final ImmutableSet<Role> searchRoles, final int offset, final int limit) {
        if (searchRoles.isEmpty()) {
            return new PagedResult<>(offset, 0, ImmutableList.of());
        }

        // Building the query needs no Solr call, so it stays outside the try block.
        final SolrQuery solrQuery = createSolrQuery(nameFilter, offset, limit, null).addFilterQuery(QUERY_FOR_TYPE + TYPE_USER_GROUP);

        addTenantIdFilter(tenantId, solrQuery);
        addVisibleForRolesFilter(searchRoles, solrQuery);

        try {
            final QueryResponse response = _solrClient.query(solrQuery);
            final SolrDocumentList results = response.getResults();
            final List<UserGroupSearchModel> userGroups = results.stream()
                    .map(SolrIntegrationImpl::userGroupFromDocument).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(userGroups));
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not load user groups from Solr", e);
        }
    }

    /**
     * A null tenant adds no filter, so the search spans all tenants.
     */
    private void addTenantIdFilter(@Nullable final TenantId tenantId, final SolrQuery solrQuery) {
        if (tenantId != null) {
            solrQuery.addFilterQuery("tenantIds:" + tenantId);
        }
    }

    /**
     * Returns null for any type other than profile or user group.
     */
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

        // Splitting on single spaces yields empty words for repeated spaces, and those are
        // skipped. For example, a  b becomes "a" "b". Each word is searched as its own quoted
        // phrase, so Solr operators typed by the user are matched as text. An empty or all-space
        // query returns an empty string.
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
            // The prefix is stripped to recover the attribute key. For example,
            // profile_dynamic_skills becomes skills. Values are expected to be strings.
            if (fieldName.startsWith("profile_dynamic_")) {
                final Collection<Object> values = document.getFieldValues(fieldName);
                fields.put(fieldName.substring("profile_dynamic_".length()), values.stream().map(String.class::cast).collect(Collectors.toList()));
            }
        });

        final Collection<Object> rawUserGroupIds = document.getFieldValues("userGroupIds");
        // A profile stored without groups yields an empty set.
        final var userGroupIds = rawUserGroupIds == null ? ImmutableSet.<UserGroupId>of() : rawUserGroupIds.stream().map(o -> UserGroupId.parse((String) o)).collect(ImmutableSet.toImmutableSet());

        return new ProfileSearchReadModel(staticProfileFields, new DynamicProfileFields(fields.build()), userGroupIds);
    }

    @Nonnull
    private static UserGroupSearchModel userGroupFromDocument(final SolrDocument document) {
        return new UserGroupSearchModel(
                UserGroupId.parse((String) document.getFieldValue("id")),
                (String) document.getFieldValue("userGroupName"),
                Boolean.TRUE.equals(document.getFieldValue("userGroupImported")),
                Boolean.TRUE.equals(document.getFieldValue("userGroupAllTenantUsers"))
        );
    }

    @Override
    public ProfileSearchReadModel findProfile(final ProfileId profileId, final ImmutableSet<Role> searchRoles) {
        try {
            SolrQuery query = new SolrQuery("id:" + profileId.asString());
            addVisibleForRolesFilter(searchRoles, query);

            final QueryResponse response = _solrClient.query(query);
            final SolrDocumentList results = response.getResults();

            // Returns null when the id does not exist or the profile is not visible for any of the
            // given roles.
            return Iterables.getFirst(results.stream().map(SolrIntegrationImpl::profileFromDocument).collect(Collectors.toList()), null);
        } catch (IOException | SolrServerException e) {
            throw new RepositoryException("Could not load profile from Solr", e);
        }
    }

    @Override
    public PagedResult<ProfileSearchReadModel> getProfiles(final ImmutableSet<ProfileId> profilesIds) {
        try {
            // An empty id set returns an empty page without a query.
            if (profilesIds.isEmpty()) {
                return new PagedResult<>(0, 0, ImmutableList.of());
            }
            SolrQuery query = new SolrQuery(DEFAULT_QUERY);
            query.addFilterQuery("id:(" + Joiner.on(" OR ").join(profilesIds) + ")");
            final QueryResponse response = _solrClient.query(query);
            final SolrDocumentList results = response.getResults();
            final List<ProfileSearchReadModel> profiles = results.stream()
                .map(SolrIntegrationImpl::profileFromDocument).collect(Collectors.toList());
            return new PagedResult<>(results.getStart(), results.getNumFound(), ImmutableList.copyOf(profiles));
        } catch (final IOException | SolrServerException e) {
            throw new RepositoryException("Could not load profiles from Solr", e);
        }
    }

    private static final String DEFAULT_QUERY = "*:*";
    private static final String QUERY_FOR_TYPE = "type:";

    private static final String TYPE_PROFILE = "PROFILE";
    private static final String TYPE_USER_GROUP = "USER_GROUP";

    private static final String SET = "set";
    private static final String OR = "OR";

    static final int DEFAULT_FACET_LIMIT = 100;

    private final SolrClient _solrClient;
    private final Logger _log = LoggerFactory.getLogger(getClass());
    private final ProfileAttributeConfigService _profileAttributeConfigService;
}
