package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;

/**
 * An error that Solr answered, or that a Solr API call ran into.
 */
public class SolrAPIException extends Exception {

  private final SolrError error;

  public SolrAPIException(SolrError error) {
    super(error.msg);
    this.error = error;
  }

  public SolrError getError() {
    return error;
  }
}
