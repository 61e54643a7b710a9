/*
 * Overrides the single-field schema calls to use Solr's bulk schema endpoint: each method POSTs a
 * one-command JSON body to /{collection}/schema, then checks the reply's errors list and turns
 * either reported errors or an unparseable reply into a SolrAPIException with code 400.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrField;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * REST schema API that does bulk operation on the schema.
 */
@SuppressWarnings("unused")
public class BulkRestSchemaAPI extends RestSchemaAPI {
  public BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Binds only the parts the methods inspect; any other keys in the reply are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class BulkSchemaResponse {
    public ResponseHeader responseHeader;
    public List<BulkError> errors;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class BulkError {
    public List<String> errorMessages;

    /**
     * Returns just the message list, so errors.toString() for one failed command reads like
     * "[[message one, message two]]".
     */
    @Override
    public String toString() {
      return String.valueOf(errorMessages);
    }
  }

  @Override
  public void addField(String collection, SolrField field) throws SolrAPIException {
    // UriBuilder.build percent-encodes the collection name, so "my coll" becomes
    // "/my%20coll/schema".
    String url = UriBuilder.fromPath("/{collection}/schema").build(collection).toString();

    // The body serializes as {"add-field": {...}}; a non-2xx reply throws from doPostRequest
    // before any parsing here.
    String stringResponse = doPostRequest(url, getDefaultGetParams(), Entity.entity(Collections.singletonMap("add-field", field), MediaType.APPLICATION_JSON_TYPE));
    ObjectMapper mapper = new ObjectMapper();
    BulkSchemaResponse resp;
    try {
      resp = mapper.readValue(stringResponse, BulkSchemaResponse.class);
      // An absent or empty errors list means success; any entry fails the whole call with code 400
      // whatever HTTP status came back.
      if (resp.errors != null && !resp.errors.isEmpty()) {
        throw new SolrAPIException(new SolrError(resp.errors.toString(), 400, ""));
      }
    } catch (IOException e) {
      // Reached when the reply can't be parsed; the parse message and full stack trace go into the
      // SolrError.
      throw new SolrAPIException(new SolrError(e.getMessage(), 400, ExceptionUtils.getStackTrace(e)));
    }
  }

  @Override
  public void addCopyField(String collection, SolrCopyField field) throws SolrAPIException {
    String url = UriBuilder.fromPath("/{collection}/schema").build(collection).toString();
    // Same flow as addField, using the add-copy-field command.
    String stringResponse = doPostRequest(url, getDefaultGetParams(), Entity.entity(Collections.singletonMap("add-copy-field", field), MediaType.APPLICATION_JSON_TYPE));
    try {
      BulkSchemaResponse resp = new ObjectMapper().readValue(stringResponse, BulkSchemaResponse.class);
      if (resp.errors != null && !resp.errors.isEmpty()) {
        throw new SolrAPIException(new SolrError(resp.errors.toString(), 400, ""));
      }
    } catch (IOException e) {
      throw new SolrAPIException(new SolrError(e.getMessage(), 400, ExceptionUtils.getStackTrace(e)));
    }
  }
}
