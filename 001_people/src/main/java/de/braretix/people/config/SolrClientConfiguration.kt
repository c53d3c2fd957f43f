/*
 * Builds the SolrClient used for writes, pointed at the SOLR.writePeopleUrl value with basic-auth
 * credentials. The property just.ssl.enabled decides which of the two bean methods applies, and
 * SSL is used when the property is absent. Both methods start from baseBuilder, so URL,
 * credentials and HTTP/1.1 stay identical and only the SSL context differs.
 */
package de.braretix.people.config

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.ssl.SslBundles
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SolrClientConfiguration(
    @Value("\${SOLR.writePeopleUrl}")
    private val solrUrl: String,
    @Value("\${just.solr.username}")
    private val username: String,
    @Value("\${just.solr.password}")
    private val password: String
) {
    @Bean
    @ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun solrClientWithSsl(sslBundles: SslBundles): SolrClient {
        log.info("Creating Solr client with SSL enabled")
        return baseBuilder()
            .withSSLContext(sslBundles.getBundle("just").createSslContext())
            .build()
    }

    @Bean
    @ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "false")
    fun solrClientWithoutSsl(): SolrClient {
        log.info("Creating Solr client with SSL disabled")
        return baseBuilder().build()
    }

    /**
     * A fresh builder is made on each call, so each client gets its own builder with the same URL
     * and credentials.
     */
    private fun baseBuilder(): HttpJdkSolrClient.Builder =
        HttpJdkSolrClient.Builder(solrUrl)
            .withBasicAuthCredentials(username, password)
            .useHttp1_1(true)

    companion object {
        private val log = LoggerFactory.getLogger(SolrClientConfiguration::class.java)
    }
}
