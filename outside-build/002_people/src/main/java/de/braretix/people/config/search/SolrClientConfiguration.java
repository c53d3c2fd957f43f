/*
 * Builds one HTTP Solr client from the SOLR.writePeopleUrl property when the configuration is
 * constructed, and exposes it as a SolrClient bean. The configuration instance holds the client,
 * and the bean method hands back that same instance on each call.
 */
package de.braretix.people.config.search;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class SolrClientConfiguration {
  
  @Nonnull private final Logger _log = LoggerFactory.getLogger(getClass());
  @Nonnull private final SolrClient _solrClient;
  
  public SolrClientConfiguration(@Value("${SOLR.writePeopleUrl}") final String solrUrl) {
    // The URL is logged before the client is built, so the configured value appears in the log
    // even if building fails.
    _log.info("solrUrl: " + solrUrl);
    _solrClient = new HttpSolrClient.Builder(solrUrl)
        .build();
  }
  
  @Nonnull
  @Bean
  public SolrClient getSolrClient() {
    return _solrClient;
  }
}
