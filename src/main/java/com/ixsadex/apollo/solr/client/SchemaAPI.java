/*
 * Declares read and write operations on a collection's schema: fields, dynamic fields and field
 * types, plus copy fields and the unique key. Every method takes the collection name first and may
 * throw any exception, so callers handle failures generically.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.util.List;
import java.util.Map;

/**
 * Reads and edits a collection's schema.
 */
public interface SchemaAPI {

  List<SolrField> getFields(String collection) throws Exception;

  /**
   * Adding or updating a field takes the full field model, while deleting a field or a dynamic
   * field takes only its name.
   */
  void addField(String collection, SolrField field) throws Exception;

  void updateField(String collection, SolrField field) throws Exception;

  void deleteField(String collection, String fieldName) throws Exception;

  Map<String, SolrField> getFieldsAsMap(String collection) throws Exception;

  List<SolrCopyField> getCopyFields(String collection) throws Exception;

  void addCopyField(String collection, SolrCopyField field) throws Exception;

  /**
   * Unlike field deletion, a copy field is deleted by passing the whole copy field model.
   */
  void deleteCopyField(String collection, SolrCopyField field) throws Exception;

  List<SolrDynamicField> getDynamicFields(String collection) throws Exception;

  void addDynamicField(String collection, SolrDynamicField field) throws Exception;

  void updateDynamicField(String collection, SolrDynamicField field) throws Exception;

  void deleteDynamicField(String collection, String fieldName) throws Exception;

  Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception;

  List<SolrFieldType> getFieldTypes(String collection) throws Exception;

  Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception;

  String getUniqueKey(String collection) throws Exception;

  void addFieldType(String collection, SolrFieldType fieldType) throws Exception;

  void updateFieldType(String collection, SolrFieldType fieldType) throws Exception;
}
