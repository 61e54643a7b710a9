/*
 * Holds the constraints of an integral property as Long values, filled in by SchemaGenerator from
 * a SchemaProperty annotation. A constraint the annotation leaves unset stays null, while the
 * exclusive flags default to false.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;

/**
 * Schema of an integral number.
 */
public class IntegerType extends AnyType<Long> {
  private List<Long> allowedValues;
  private Long minimum;
  private Long maximum;
  /**
   * SchemaGenerator copies this flag straight from the annotation, even when no minimum is given.
   */
  private boolean exclusiveMinimum;
  private boolean exclusiveMaximum;
  /**
   * Parsed with Long.valueOf, so an annotation value such as "2.5" throws NumberFormatException
   * during schema generation.
   */
  private Long multipleOf;

  public List<Long> getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(List<Long> allowedValues) {
    this.allowedValues = allowedValues;
  }

  public Long getMinimum() {
    return minimum;
  }

  public void setMinimum(Long minimum) {
    this.minimum = minimum;
  }

  public Long getMaximum() {
    return maximum;
  }

  public void setMaximum(Long maximum) {
    this.maximum = maximum;
  }

  public boolean getExclusiveMinimum() {
    return exclusiveMinimum;
  }

  public void setExclusiveMinimum(boolean exclusiveMinimum) {
    this.exclusiveMinimum = exclusiveMinimum;
  }

  public boolean getExclusiveMaximum() {
    return exclusiveMaximum;
  }

  public void setExclusiveMaximum(boolean exclusiveMaximum) {
    this.exclusiveMaximum = exclusiveMaximum;
  }

  public Long getMultipleOf() {
    return multipleOf;
  }

  public void setMultipleOf(Long multipleOf) {
    this.multipleOf = multipleOf;
  }
}
