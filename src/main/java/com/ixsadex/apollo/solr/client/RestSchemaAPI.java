/*
 * Serves as the base for schema clients that add fields and copy fields to a collection, built on
 * BaseSolrAPI with either a fixed base URI or a load balancer. The constructors are
 * package-private, so only classes in this package can extend it.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * Solr's REST schema API.
 */
public abstract class RestSchemaAPI extends BaseSolrAPI {

  RestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  RestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Returns a new map on each call, asking for JSON responses, so a caller can add its own
   * parameters without affecting other requests.
   */
  MultivaluedMap<String, String> getDefaultGetParams() {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.add("wt", "json");
    return params;
  }

  public abstract void addField(String collection, SolrField field) throws SolrAPIException;

  public abstract void addCopyField(String collection, SolrCopyField field) throws SolrAPIException;
}
