package com.ixsadex.apollo.common.error;

/**
 * Error kinds a component reports.
 */
public enum Errors {
  General
}
