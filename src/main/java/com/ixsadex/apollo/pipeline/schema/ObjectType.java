package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema of an object: its named properties and the required ones. When additionalProperties is a schema,
 * the object is a map whose every value has that schema.
 */
public class ObjectType extends AnyType<Object> {
  private Map<String, AnyType<?>> properties = new LinkedHashMap<>();
  private List<String> required;
  private Object additionalProperties;
  private Integer minProperties;
  private Integer maxProperties;

  public Map<String, AnyType<?>> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, AnyType<?>> properties) {
    this.properties = properties;
  }

  public List<String> getRequired() {
    return required;
  }

  public void setRequired(List<String> required) {
    this.required = required;
  }

  public Object getAdditionalProperties() {
    return additionalProperties;
  }

  public void setAdditionalProperties(Object additionalProperties) {
    this.additionalProperties = additionalProperties;
  }

  public Integer getMinProperties() {
    return minProperties;
  }

  public void setMinProperties(Integer minProperties) {
    this.minProperties = minProperties;
  }

  public Integer getMaxProperties() {
    return maxProperties;
  }

  public void setMaxProperties(Integer maxProperties) {
    this.maxProperties = maxProperties;
  }
}
