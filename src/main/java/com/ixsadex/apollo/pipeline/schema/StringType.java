/*
 * Holds the string constraints that SchemaGenerator sets from SchemaProperty, plus a format it
 * sets by itself for Date and Pattern fields.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;

/**
 * Schema of a string value, also of enums, dates ("date-time" format) and patterns ("regex" format).
 */
public class StringType extends AnyType<String> {
  /**
   * SchemaGenerator first sets "date-time" or "regex" from the field type, and a non-empty
   * annotation format then replaces it.
   */
  private String format;
  /**
   * For enum fields this stays null unless the annotation lists the allowed values.
   */
  private List<String> allowedValues;
  /**
   * Null when the annotation's minLength is negative, which is its default; zero is kept as a real
   * bound.
   */
  private Integer minLength;
  private Integer maxLength;
  private String pattern;
  private String reference;

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public List<String> getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(List<String> allowedValues) {
    this.allowedValues = allowedValues;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public void setMinLength(Integer minLength) {
    this.minLength = minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getReference() {
    return reference;
  }
}
