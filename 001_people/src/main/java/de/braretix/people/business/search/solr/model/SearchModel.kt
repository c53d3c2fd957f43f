/*
 * Declares a common search result type, which the OpenAPI schema documents as either a profile
 * read model or a user group model.
 */
package de.braretix.people.business.search.solr.model

import io.swagger.v3.oas.annotations.media.Schema

@Schema(
    oneOf = [
        ProfileSearchReadModel::class,
        UserGroupSearchModel::class,
    ]
)
interface SearchModel
