/*
 * Sends collection admin requests through BaseSolrAPI's GET helpers; the only request here reloads
 * a collection by name.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * Solr's Collections API.
 */
public class CollectionsAPI extends BaseSolrAPI {

  public CollectionsAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  public void reloadCollection(String collection, boolean lb) throws SolrAPIException {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.add("wt", "json");
    params.add("action", "RELOAD");
    params.add("name", collection);
    // The response body is not read, so the response is closed right away; lb is passed to the
    // helper unchanged.
    doGetRequestFullResponse("/admin/collections", params, null, lb).close();
  }
}
