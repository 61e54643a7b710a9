/*
 * Carries a list of validation errors as a checked exception whose message lists every error, so
 * callers must declare or catch it.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * Thrown when a value fails validation; holds the validation errors.
 */
public class RESTValidationError extends Exception {
  private final List<ValidationError> validationErrors;

  public RESTValidationError(ValidationError error) {
    // List.of gives an immutable one-item list and throws NullPointerException for a null error.
    this(List.of(error));
  }

  public RESTValidationError(List<ValidationError> validationErrors) {
    super("Validation errors: " + validationErrors);
    this.validationErrors = validationErrors;
  }

  public List<ValidationError> getValidationErrors() {
    return validationErrors;
  }
}
