package com.ixsadex.apollo.common.error;

import jakarta.ws.rs.core.Response;

/**
 * An error of a component: its kind, its cause and the HTTP status it recommends.
 */
public class ComponentError extends RuntimeException {
  private Response.Status httpStatus;

  public ComponentError(Errors error, Throwable cause) {
    super(error + ": " + cause.getMessage(), cause);
  }

  public ComponentError applyRecommendedHttpStatus(Response.Status status) {
    this.httpStatus = status;
    return this;
  }

  public Response.Status getHttpStatus() {
    return httpStatus;
  }
}
