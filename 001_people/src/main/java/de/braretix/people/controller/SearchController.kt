/*
 * Serves search over profiles and user groups, taking the tenant from the caller's authorization
 * context and also passing that context on to the application service. Both endpoints turn a
 * missing query into an empty string and cap the page size before delegating. Only the names
 * search can filter by type and has defaults for offset and limit.
 */
package de.braretix.people.controller

import com.google.common.collect.ImmutableSet
import de.braretix.people.application.SearchApplicationService
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.model.PagedResult
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("api/search")
class SearchController(private val searchApplicationService: SearchApplicationService) {
    @GetMapping
    fun search(
        authCtx: AuthorizationContext,
        @RequestParam(value = "query", required = false) query: String?,
        @RequestParam("offset") offset: Int,
        @RequestParam("limit") limit: Int
    ): PagedResult<SearchModel> = searchApplicationService.allProfilesAndUserGroups(
        authCtx,
        authCtx.tenantId,
        query ?: "",
        offset,
        limit.coerceAtMost(MAX_LIMIT)
    )

    @GetMapping("/names")
    fun searchForNames(
        authCtx: AuthorizationContext,
        @RequestParam(value = "query", required = false) query: String?,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "20") limit: Int,
        @RequestParam(value = "type", required = false) types: Set<String>?
    ): PagedResult<SearchModel> = searchApplicationService.searchInNames(
        authCtx,
        authCtx.tenantId,
        query ?: "",
        ImmutableSet.copyOf(types ?: emptySet()),
        offset,
        limit.coerceAtMost(MAX_LIMIT)
    )

    companion object {
        private const val MAX_LIMIT = 100
    }
}
