/*
 * Checks Solr health with a match-all query that asks for zero rows, so only the response header
 * comes back. A header status of 0 maps to UP; any other value maps to DOWN.
 */
package de.braretix.people.monitoring

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.common.params.ModifiableSolrParams
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Component

@Component
class SolrPingHealthIndicator(
    private val solrClient: SolrClient,
) : AbstractHealthIndicator("Solr query health check failed") {
    /**
     * Exceptions thrown here are caught by AbstractHealthIndicator, which reports DOWN with the
     * constructor's message.
     */
    override fun doHealthCheck(builder: Health.Builder) {
        val response = solrClient.query(ModifiableSolrParams().set("q", "*:*").set("rows", 0))
        val statusCode = response.status
        val status = if (statusCode == 0) Status.UP else Status.DOWN
        builder.status(status).withDetail("status", statusCode)
    }
}
