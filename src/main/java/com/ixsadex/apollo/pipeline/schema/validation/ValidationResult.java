/*
 * Pairs a validated value with the errors found on it; the result is valid exactly when the error
 * list is empty.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * The validated value and the errors found on it.
 */
public class ValidationResult {
  private final Object value;
  private final List<ValidationError> errors;

  public ValidationResult(Object value, List<ValidationError> errors) {
    this.value = value;
    this.errors = errors;
  }

  public Object getValue() {
    return value;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  /**
   * errors must not be null, or this throws NullPointerException.
   */
  public boolean isValid() {
    return errors.isEmpty();
  }
}
