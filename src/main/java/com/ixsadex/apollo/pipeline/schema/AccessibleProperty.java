package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Type;

/**
 * A bean property under its schema name: its declared type and the field that holds it.
 */
public class AccessibleProperty {
  private final String name;
  private final Type genericType;
  private final AccessibleObject accessibleObject;

  public AccessibleProperty(String name, Type genericType, AccessibleObject accessibleObject) {
    this.name = name;
    this.genericType = genericType;
    this.accessibleObject = accessibleObject;
  }

  public String getName() {
    return name;
  }

  public Type getGenericType() {
    return genericType;
  }

  public AccessibleObject getAccessibleObject() {
    return accessibleObject;
  }
}
