package com.ixsadex.apollo.pipeline.schema;

/**
 * The schema of one value: its default and the bean property it was generated from, if any.
 *
 * @param <T> type of the default value
 */
public abstract class AnyType<T> {
  private T defaultValue;
  private AccessibleProperty accessibleProperty;

  public T getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(T defaultValue) {
    this.defaultValue = defaultValue;
  }

  public AccessibleProperty getAccessibleProperty() {
    return accessibleProperty;
  }

  public void setAccessibleProperty(AccessibleProperty accessibleProperty) {
    this.accessibleProperty = accessibleProperty;
  }
}
