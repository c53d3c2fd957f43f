/*
 * Builds filter queries, facet fields and per-field facet parameters on a SolrJ SolrQuery,
 * escaping values before they are put into query syntax. Each filter value goes through
 * formatFilterValue, which either keeps wildcards or quotes the escaped value, and the values are
 * then OR-joined in parentheses. Local parameters such as tag, ex and key are gathered in
 * LocalParams and written as a {!...} prefix before the field name, which lets a tagged filter be
 * excluded when a facet is computed.
 */
package de.braretix.people.business.search.solr

import org.apache.solr.client.solrj.request.SolrQuery
import org.apache.solr.client.solrj.util.ClientUtils

/**
 * Helper for safe construction of Solr queries, filters and other parameters.
 */
object SolrQueryHelper {
    /**
     * Example: field type, values [a b, x*], allowWildcard true and tag t produce
     * {!tag=t}type:("a\ b" OR x*). At least one tag is required, because LocalParam rejects an
     * empty value set with IllegalArgumentException.
     */
    fun addFilterQuery(
        query: SolrQuery,
        field: String,
        values: Iterable<String>,
        allowWildcard: Boolean,
        vararg tags: String
    ) {
        val escapedValues = values.map { formatFilterValue(it, allowWildcard) }
        val localParams = LocalParams(LocalParam("tag", *tags))
        query.addFilterQuery("${localParams.toSolrQuery()}$field:(${escapedValues.joinToString(" OR ")})")
    }

    /**
     * This is written as the per-field override f.<field>.facet.limit, so other facet fields keep
     * the global limit.
     */
    fun setFacetFieldLimit(query: SolrQuery, field: String, limit: Int) {
        query["f.$field.facet.limit"] = limit
    }

    /**
     * The per-field facet.contains parameter keeps only the facet terms for this field that
     * contain the given value.
     */
    fun setFacetContains(query: SolrQuery, field: String, value: String) {
        query.set("f.$field.facet.contains", value)
    }

    /**
     * For example, name with 2.0f gives name^2.0.
     */
    fun queryFieldWithBoost(name: String, boostFactor: Float) = "$name^$boostFactor"

    /**
     * At least one exclusion tag is required, and key is added only when it is non-empty. For
     * example, field type, key k and tag t give {!ex=t key=k}type.
     */
    fun addFacetFieldWithExclusion(
        query: SolrQuery,
        field: String,
        facetKey: String?,
        vararg exclusionFilter: String
    ) {
        val localParams = LocalParams(LocalParam("ex", *exclusionFilter))
        if (!facetKey.isNullOrEmpty()) {
            localParams.add(LocalParam("key", facetKey))
        }
        query.addFacetField("${localParams.toSolrQuery()}$field")
    }

    private fun escapeQueryChars(input: String): String = ClientUtils.escapeQueryChars(input)

    /**
     * Escapes every special character first and then removes the escaping from * and ?, so only
     * those two characters keep their wildcard meaning.
     */
    private fun escapeQueryCharsForWildcard(input: String): String =
        escapeQueryChars(input)
            .replace("""\*""", "*")
            .replace("""\?""", "?")

    private fun formatFilterValue(input: String, allowWildcard: Boolean): String {
        val hasWildcard = '*' in input || '?' in input
        // When allowWildcard is false, * and ? are escaped and quoted, so they match only as
        // literal characters.
        return if (allowWildcard && hasWildcard) {
            escapeQueryCharsForWildcard(input)
        } else {
            quote(escapeQueryChars(input))
        }
    }

    private fun quote(input: String): String = """"$input""""

    /**
     * Renders its parameters space-separated inside {!...}, and parameters are output in the order
     * they were added.
     */
    private class LocalParams(
        vararg localParam: LocalParam
    ) {
        private val _localParams = localParam.toMutableList()

        fun add(localParam: LocalParam) {
            _localParams.add(localParam)
        }

        fun toSolrQuery(): String =
            "{!${_localParams.joinToString(" ", transform = LocalParam::toSolrQuery)}}"
    }

    private class LocalParam(
        key: String?,
        values: Set<String>
    ) {
        /**
         * An empty key becomes null, and toSolrQuery then outputs only the values, with no key=
         * part.
         */
        val key: String? = if (key.isNullOrEmpty()) null else key

        private val values: Set<String?> = values

        init {
            require(values.isNotEmpty()) { "At least one value is required" }
        }

        /**
         * The vararg values are turned into a set, so duplicate values collapse into one.
         */
        constructor(key: String?, vararg values: String) : this(key, values.toSet())

        fun toSolrQuery(): String {
            // Multiple values are comma-joined; for example, tag with a and b becomes tag=a,b.
            val valuesString = values.filterNotNull().joinToString(",")
            return if (key == null) valuesString else "$key=$valuesString"
        }
    }
}
