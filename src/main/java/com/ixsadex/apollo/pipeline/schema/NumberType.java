/*
 * Holds the constraints of a floating point property as Double values, set by SchemaGenerator for
 * Float and Double fields. A constraint the annotation leaves unset stays null.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;

/**
 * Schema of a floating point number.
 */
public class NumberType extends AnyType<Double> {
  /**
   * Null when the annotation lists no allowed values, because generation turns an empty array into
   * null rather than an empty list.
   */
  private List<Double> allowedValues;
  private Double minimum;
  private Double maximum;
  private boolean exclusiveMinimum;
  private boolean exclusiveMaximum;
  /**
   * Parsed with Double.valueOf, so "0.5" becomes 0.5 and an integer text such as "3" becomes 3.0.
   */
  private Double multipleOf;

  public List<Double> getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(List<Double> allowedValues) {
    this.allowedValues = allowedValues;
  }

  public Double getMinimum() {
    return minimum;
  }

  public void setMinimum(Double minimum) {
    this.minimum = minimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  public void setMaximum(Double maximum) {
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

  public Double getMultipleOf() {
    return multipleOf;
  }

  public void setMultipleOf(Double multipleOf) {
    this.multipleOf = multipleOf;
  }
}
