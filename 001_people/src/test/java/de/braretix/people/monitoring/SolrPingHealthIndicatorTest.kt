/*
 * Checks the Solr ping health check twice: through the secured actuator endpoint of the running
 * service, and as a bare indicator pointed at a port where nothing listens.
 */
package de.braretix.people.monitoring

import de.braretix.people.PeopleTestBase
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.health.contributor.Status
import java.net.ServerSocket

class SolrPingHealthIndicatorTest : PeopleTestBase() {
    @Test
    fun `the Solr check shows in the health endpoint, which asks for a token`() {
        assertEquals(403, call("GET", "/actuator/health").statusCode())
        val health = call("GET", "/actuator/health", token(1))
        assertEquals(200, health.statusCode())
        assertEquals("UP", json(health)["components"]["solrPing"]["status"].asString())
    }

    @Test
    fun `down when no Solr answers`() {
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening on it.
        val deadPort = ServerSocket(0).use { it.localPort }
        val health = HttpJdkSolrClient.Builder("http://127.0.0.1:$deadPort/solr/people").build().use { SolrPingHealthIndicator(it).health() }
        assertEquals(Status.DOWN, health.status)
    }
}
