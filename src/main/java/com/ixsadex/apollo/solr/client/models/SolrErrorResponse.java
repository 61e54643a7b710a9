/*
 * Wraps the error object of a Solr error body for Jackson.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrErrorResponse {
  public SolrError error;
}
