package com.ixsadex.connectors.plugin;

/**
 * The context of this running service.
 */
public class RuntimeContext {
  private final String id;

  public RuntimeContext(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
