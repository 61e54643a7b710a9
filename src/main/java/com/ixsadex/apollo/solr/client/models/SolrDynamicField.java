package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A schema's {@code <dynamicField>}: a field whose name is a pattern.
 */
@JacksonXmlRootElement(localName = "dynamicField")
public class SolrDynamicField extends SolrField {
}
