package com.ixsadex.apollo.pipeline.schema.validation;

/**
 * One validation failure: the property's dotted name, its value, the error code and an optional cause.
 */
public record ValidationError(String name, Object value, String code, Throwable cause) {
  public ValidationError(String name, Object value, String code) {
    this(name, value, code, null);
  }
}
