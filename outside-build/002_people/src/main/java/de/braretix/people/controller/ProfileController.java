/*
 * Serves REST endpoints under api/profiles to list, search, export and fetch profiles, and to read
 * the tenant's search field configuration. Each endpoint delegates to SearchApplicationService
 * with the tenant taken from the authorization context. Before delegating, a null query becomes an
 * empty string and missing filter lists become empty lists. The POST search differs from the GET
 * list in two ways: it takes filters and facets from an optional body, and it re-keys the result
 * facets to plain string ids. Export streams the service's CSV into the servlet response.
 */
package de.braretix.people.controller;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import de.braretix.people.application.SearchApplicationService;
import de.braretix.people.application.model.ProfileCsvInputStream;
import de.braretix.people.application.model.ProfileSearchModel;
import de.braretix.people.application.model.ProfileSearchResult;
import de.braretix.people.application.model.SearchFilterModel;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.search.model.SearchableField;
import de.braretix.people.controller.model.PagedResultModel;
import de.braretix.people.controller.model.ProfileAttributeConfigModel;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ParametersAreNonnullByDefault
@RequestMapping("api/profiles")
public class ProfileController {
  
  /**
   * Formats a timestamp as year, month and day, an underscore, then 24-hour time with seconds. It
   * is used as the export file name prefix.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss");
  
  @Nonnull private final SearchApplicationService _searchApplicationService;
  
  public ProfileController(final SearchApplicationService searchApplicationService) {
    _searchApplicationService = searchApplicationService;
  }
  
  @Nonnull
  @GetMapping()
  public PagedResult<ProfileSearchResult> getProfiles(
      final AuthorizationContext authCtx,
      @Nullable @RequestParam(value = "query", required = false) final String query,
      @Nullable @RequestParam(value = "contextGroupId", required = false) final UserGroupId contextGroupId,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "50") final int limit) {
    // The GET variant sends no search filters, and null both for the facet filter and for the
    // argument after contextGroupId.
    return _searchApplicationService.allProfiles(authCtx, authCtx.getTenantId(), Strings.nullToEmpty(query), ImmutableList.of(), null, contextGroupId,
        null, offset, limit);
  }
  
  @Nonnull
  @PostMapping()
  public PagedResultModel<ProfileSearchResult> searchProfiles(
      final AuthorizationContext authCtx,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "50") final int limit,
      @Nullable @RequestParam(value = "contextGroupId", required = false) final UserGroupId contextGroupId,
      @Nullable @RequestBody(required = false) final ProfileSearchModel requestSearchModel) {
    // A missing body falls back to ProfileSearchModel.EMPTY, so the getters below never run on
    // null.
    final ProfileSearchModel profileSearchModel = Optional.ofNullable(requestSearchModel).orElse(ProfileSearchModel.EMPTY);
    final PagedResult<ProfileSearchResult> result = _searchApplicationService.allProfiles(authCtx, authCtx.getTenantId(),
        profileSearchModel.getSearchString(), profileSearchModel.getSearchFilter(), profileSearchModel.getFacetFilter(),
        contextGroupId, null, offset, limit);
    // Facet keys are replaced by their string ids. If two keys share an id, their values merge
    // under that id, and duplicate entries are kept in stream order.
    ImmutableListMultimap<String, String> facets = result.getFacets().entries().stream()
        .collect(ImmutableListMultimap.toImmutableListMultimap(entry -> entry.getKey().getId(), entry -> entry.getValue()));
    // Offset, total count and rows pass through from the service result. Only the facets are
    // converted.
    return new PagedResultModel<>(result.getOffset(), result.getTotalCount(), result.getRows(), facets);
  }
  
  @GetMapping("/export")
  public void exportProfiles(
      final AuthorizationContext authCtx,
      @RequestParam("locale") final String locale,
      @Nullable @RequestParam(value = "groupId", required = false) final UserGroupId groupId,
      @Nullable @RequestParam(value = "query", required = false) final String query,
      @Nullable @RequestParam(value = "searchFilters", required = false) final List<SearchFilterModel> searchFilters,
      HttpServletResponse response) throws IOException {
    LocalDateTime now = LocalDateTime.now();
    // The file name is built only from the server's local time, for example
    // "<timestamp>_people_export.csv". These headers are set before anything is written, because
    // headers can't change once the response is committed.
    response.setHeader("Content-Disposition", "attachment; filename=\"" + DATE_TIME_FORMATTER.format(now) + "_people_export.csv\"");
    response.setHeader("Content-Type", "text/csv");
    response.setHeader("Content-Transfer-Encoding", "binary");
    
    // Try-with-resources closes the buffered stream, and with it the servlet output stream, even
    // if the export or a write throws.
    try (BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream())) {
      final ProfileCsvInputStream pagedResultInputStream = _searchApplicationService.exportProfiles(authCtx, authCtx.getTenantId(),
          Strings.nullToEmpty(query), searchFilters == null ? ImmutableList.of() : searchFilters, groupId, locale);
      
      int bufferLength = 1024;
      byte[] buf = new byte[bufferLength];
      int len;
      // Copies the data in chunks of up to 1024 bytes until read returns -1. The test "> 0" also
      // stops the loop on a zero-length read. Flushing after each chunk sends the data on as it
      // arrives instead of holding it in the 8 KB buffer.
      while ((len = pagedResultInputStream.read(buf)) > 0) {
        bos.write(buf, 0, len);
        bos.flush();
      }
    }
    response.flushBuffer();
  }
  
  @Nonnull
  @GetMapping("/searchConfig")
  public ImmutableList<ProfileAttributeConfigModel> getSearchConfiguration(final AuthorizationContext authCtx) {
    // Maps each configuration entry to a model. An absent search field id becomes null in the
    // model.
    return _searchApplicationService.getSearchConfiguration(authCtx, authCtx.getTenantId())
        .stream()
        .map(c -> new ProfileAttributeConfigModel(c.getName(), c.isVisibleOnBadge(), c.isSearchable(), c.isFacetable(),
            c.isClickable(), c.getSearchFieldId().map(SearchableField::getId).orElse(null), c.isSearchInFacetsSupported(),
            c.isTranslated()))
        .collect(ImmutableList.toImmutableList());
  }
  
  @Nonnull
  @GetMapping("/{profileId}")
  public Profile getProfile(final AuthorizationContext authCtx, @PathVariable final ProfileId profileId) {
    // Spring converts the path segment into a ProfileId before this call.
    return _searchApplicationService.getProfile(authCtx, profileId);
  }
}
