/*
 * Maps a fieldType element both ways with Jackson, with every value as an XML attribute. Null
 * values, including unset Boolean flags, are left out when written, and unknown properties are
 * ignored when read.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.google.common.base.Function;

/**
 * A schema's {@code <fieldType>}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "fieldType")
public class SolrFieldType {
  /**
   * Gives a type's name as its key, as a Guava Function; a type with no name yields a null key.
   */
  public static final Function<SolrFieldType, String> KEY_FUNCTION = type -> type.name;

  @JacksonXmlProperty(isAttribute = true)
  public String name;
  /**
   * Read and written as "class" in both JSON and XML, because class cannot be a Java field name.
   */
  @JsonProperty("class")
  @JacksonXmlProperty(isAttribute = true, localName = "class")
  public String className;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean indexed;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean stored;
  @JacksonXmlProperty(isAttribute = true)
  public Boolean multiValued;
}
