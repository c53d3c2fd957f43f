/*
 * Serves two search endpoints under api/search, both limited to the caller's tenant through the
 * authorization context. One searches profiles and user groups together. The other searches names,
 * optionally restricted to a set of types. A missing query becomes an empty string before it
 * reaches SearchApplicationService.
 */
package de.braretix.people.controller;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.application.SearchApplicationService;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.domain.model.PagedResult;
import de.braretix.people.domain.model.SearchModel;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ParametersAreNonnullByDefault
@RequestMapping("api/search")
public class SearchController {
  @Nonnull private final SearchApplicationService _searchApplicationService;
  
  public SearchController(final SearchApplicationService searchApplicationService) {
    _searchApplicationService = searchApplicationService;
  }
  
  @Nonnull
  @GetMapping()
  public PagedResult<SearchModel> search(
      final AuthorizationContext authCtx,
      @Nullable @RequestParam(value = "query", required = false) final String query,
      @RequestParam("offset") final int offset,
      @RequestParam("limit") final int limit) {
    // Unlike the names endpoint, offset and limit have no defaults here, so a request that lacks
    // either one fails parameter binding and never reaches this call.
    return _searchApplicationService.allProfilesAndUserGroups(authCtx, authCtx.getTenantId(), Strings.nullToEmpty(query), offset, limit);
  }
  
  @Nonnull
  @GetMapping("/names")
  public PagedResult<SearchModel> searchForNames(
      final AuthorizationContext authCtx,
      @Nullable @RequestParam(value = "query", required = false) final String query,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "20") final int limit,
      @Nullable @RequestParam(value = "type", required = false) final List<String> types) {
    // Repeated type parameters are collapsed into a set, for example type=a&type=b&type=a gives
    // {a, b}. A request without any type parameter gives an empty set.
    final ImmutableSet<String> setOfTypes = types == null ? ImmutableSet.of() : ImmutableSet.copyOf(types);
    return _searchApplicationService.searchInNames(authCtx, authCtx.getTenantId(), Strings.nullToEmpty(query), setOfTypes, offset, limit);
  }
}
