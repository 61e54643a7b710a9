/*
 * Declares checks, one lookup and two cache edits on the configuration of one named collection;
 * every method may throw any exception.
 */
package com.ixsadex.apollo.solr.client;

/**
 * Reads and edits a collection's solrconfig.xml.
 */
public interface SolrConfigAPI {

  boolean isSchemaApiEnabled(String collection) throws Exception;

  String getSchemaFile(String collection) throws Exception;

  void disableDocumentCache(String collection) throws Exception;

  void enableGlobalStatsCache(String collection) throws Exception;

  boolean isDataDriven(String collection) throws Exception;
}
