/*
 * Reads a collection's config overlay as JSON and reports whether automatic field creation is on.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;

/**
 * A collection's config overlay: what the Config API has set over solrconfig.xml.
 */
public class ConfigOverlayAPI extends BaseSolrAPI {

  public ConfigOverlayAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  public boolean isAutoCreateFields(String collection) throws SolrAPIException, IOException {
    // The collection name fills the path template and UriBuilder percent-encodes it, so a name
    // containing spaces still gives a valid path.
    String url = UriBuilder.fromPath("/{collection}/config/overlay").build(collection).toString();
    JsonNode resp = doGetRequest(url, new MultivaluedHashMap<>(), JsonNode.class);
    JsonNode value = resp.path("overlay").path("userProps").path("update.autoCreateFields");
    // path() never returns null, so a missing section gives a missing node, and an absent setting
    // counts as true; a present value is read with asBoolean, so the text "false" gives false.
    return value.isMissingNode() || value.asBoolean();
  }
}
