package com.ixsadex.apollo.solr.client;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds the base URIs of the Solr nodes that requests can go to.
 */
public class SolrLoadBalancer {

  private final List<String> endpoints;

  public SolrLoadBalancer(List<String> endpoints) {
    this.endpoints = List.copyOf(endpoints);
  }

  public String getEndpoint() {
    return endpoints.isEmpty() ? null : endpoints.get(0);
  }

  public String getRandomEndpoint() {
    return endpoints.isEmpty() ? null : endpoints.get(ThreadLocalRandom.current().nextInt(endpoints.size()));
  }

  /**
   * @return the first node whose base URI contains nodeFilter, or null when none does
   */
  public String getEndpoint(String nodeFilter) {
    return endpoints.stream().filter(e -> e.contains(nodeFilter)).findFirst().orElse(null);
  }
}
