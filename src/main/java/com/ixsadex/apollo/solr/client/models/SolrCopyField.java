/*
 * Maps a copyField element both ways with Jackson. Source and dest are XML attributes, null ones
 * are left out when written, and unknown properties are ignored when read.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A schema's {@code <copyField>}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "copyField")
public class SolrCopyField {
  @JacksonXmlProperty(isAttribute = true)
  public String source;
  @JacksonXmlProperty(isAttribute = true)
  public String dest;
}
