// Stand-in host for the search server: runs a real standalone Solr 9 (no ZooKeeper) with its embedded Jetty
// runner on 127.0.0.1, serving the cores found in the given solr home (start.sh lays it out).
package de.braretix.stubs.solr;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public final class SolrLauncher {
  public static void main(String[] args) throws Exception {
    JettySolrRunner solr = new JettySolrRunner(args[0],
        JettyConfig.builder().setPort(Integer.parseInt(args[1])).setContext("/solr").stopAtShutdown(true).build());
    solr.start();
    System.out.println("Solr serving " + solr.getBaseUrl());
    Thread.currentThread().join();
  }
}
