/*
 * Maps a field element both ways with Jackson, with every value as an XML attribute. Boolean flags
 * stay null when unset, and null values are left out when written.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.google.common.base.Function;

/**
 * A schema's {@code <field>}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "field")
public class SolrField {
  /**
   * Gives a field's name as its key, as a Guava Function; a field with no name yields a null key.
   */
  public static final Function<SolrField, String> KEY_FUNCTION = field -> field.name;

  @JacksonXmlProperty(isAttribute = true)
  public String name;
  @JacksonXmlProperty(isAttribute = true)
  public String type;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean indexed;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean stored;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean multiValued;
}
