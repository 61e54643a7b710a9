/*
 * Jackson-bound Solr error with message, code and trace; Jackson builds it through the empty
 * constructor, while the other constructor fills all three.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrError {
  public String msg;
  public int code;
  public String trace;

  public SolrError() {
  }

  public SolrError(String msg, int code, String trace) {
    this.msg = msg;
    this.code = code;
    this.trace = trace;
  }
}
