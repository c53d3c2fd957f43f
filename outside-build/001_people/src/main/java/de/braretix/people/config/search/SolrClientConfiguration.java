package de.braretix.people.config.search;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class SolrClientConfiguration
{

  private final Logger _log = LoggerFactory.getLogger(getClass());

  private final SolrClient _solrClient;

  /**
   * No defaults are given for the three Solr properties, so startup fails if any of them is unset.
   * just.ssl.enabled is on unless set to false.
   */
  public SolrClientConfiguration(@Value("${SOLR.writePeopleUrl}") final String solrUrl,
          @Value("${just.solr.username}") final String username, @Value("${just.solr.password}") final String password,
          @Value("${just.ssl.enabled:true}") final boolean sslEnabled, SslBundles sslBundles)
  {
    _log.info("solrUrl: " + solrUrl);
    // Built once at startup. With SSL enabled, a missing SSL bundle named "just" makes context
    // creation fail. Requests are forced to HTTP/1.1.
    final HttpJdkSolrClient.Builder builder = new HttpJdkSolrClient.Builder(solrUrl);
    if (sslEnabled) {
      builder.withSSLContext(sslBundles.getBundle("just").createSslContext());
    }
    _solrClient = builder
            .withBasicAuthCredentials(username, password)
            .useHttp1_1(true)
            .build();
  }

  @Nonnull
  @Bean
  public SolrClient getSolrClient()
  {
    // Always returns the single client built in the constructor, so every injection point shares
    // it.
    return _solrClient;
  }

}
